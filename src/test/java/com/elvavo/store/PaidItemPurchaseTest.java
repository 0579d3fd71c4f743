/*
 * Tries two purchases under Robolectric against PlatformServer: the paid sticker sticker.dimsum
 * and the credit package credit.5. Each item is reached by opening its store tab and tapping the
 * tagged item until the matching detail fragment shows. buy then taps the purchase button and
 * waits for the progress dialog to appear and go away. Afterwards the sticker has no claimed
 * transaction and no asset package, and the server-side credit balance is unchanged.
 */
package com.elvavo.store;

import android.view.View;

import com.elvavo.asset.ElvavoAssetManager;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.ui.TabHostTestShadow;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.store.fragment.CreditDetailFragment;
import com.elvavo.elvavo.store.fragment.PaidItemDetailFragment;
import com.elvavo.elvavo.store.fragment.StoreFragment;
import com.elvavo.elvavo.store.fragment.StorefrontTabObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Buying a paid item and a credit package from the store: the server opens the transaction, the unpaid billing service ends the purchase, nothing is granted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabHostTestShadow.class, TabHostTestShadow.TabSpecShadow.class})
public class PaidItemPurchaseTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void unpaidPurchaseEndsWithoutTheItem() throws Exception {
		State.User me = MainTestSupport.signUpAndConnect("+85291230031");
		// The balance is read before any purchase so that the end of the test can compare against
		// it.
		double credit = me.credit;
		MainTestSupport.waitFor(() -> ElvavoStorefrontManager.getInstance() != null);
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		MainTestSupport.openStoreTab(main, StorefrontTabObject.Type.STICKER);
		MainTestSupport.waitForTagged(main, MainTestSupport.storeItem("sticker.dimsum")).performClick();
		MainTestSupport.waitFor(() -> main.getContentFragment() instanceof PaidItemDetailFragment);
		View purchase = buy(main);
		// After the attempt the purchase button is still shown, so the detail screen still offers
		// buying.
		assertEquals(View.VISIBLE, purchase.getVisibility());
		DBStoreTransaction transaction = ManagedObjectFactory.StoreTransaction.getTransaction("sticker.dimsum", new ManagedObjectContext());
		// The server may have opened a transaction record, but it must not be claimed; a missing
		// record also passes.
		assertTrue(transaction == null || !transaction.isClaimed());
		assertNull(ElvavoAssetManager.getInstance().getPackage("sticker.dimsum"));

		// a credit package, bought the same way, adds no credit
		main.onBackPressed();
		// Back must reach the store fragment before the credit tab can be opened.
		MainTestSupport.waitFor(() -> main.getContentFragment() instanceof StoreFragment);
		MainTestSupport.openStoreTab(main, StorefrontTabObject.Type.CREDIT);
		MainTestSupport.waitForTagged(main, MainTestSupport.storeItem("credit.5")).performClick();
		MainTestSupport.waitFor(() -> main.getContentFragment() instanceof CreditDetailFragment);
		buy(main);
		// A delta of 0 demands that the two doubles are exactly equal.
		assertEquals(credit, me.credit, 0);
	}

	/** Taps the detail's purchase button and waits for the purchase to end; returns the button. */
	private static View buy(MainActivity main) throws Exception {
		View purchase = main.getContentFragment().getView().findViewById(R.id.store_detail_purchase);
		purchase.performClick();
		// Waiting first for the dialog to appear keeps the next wait from passing before the
		// purchase has even started.
		MainTestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ElvavoProgressDialog") != null);
		MainTestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ElvavoProgressDialog") == null);
		return purchase;
	}
}
