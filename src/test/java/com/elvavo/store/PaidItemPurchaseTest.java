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
import com.elvavo.elvavo.store.fragment.PaidItemDetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Buying a paid item from the store: the server opens the transaction, the unpaid billing service ends the purchase, nothing is granted. */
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
		MainTestSupport.signUpAndConnect("+85291230031");
		MainTestSupport.waitFor(() -> ElvavoStorefrontManager.getInstance() != null);
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		main.getLeftDrawerFragment().getView().findViewById(R.id.store_row).performClick();
		MainTestSupport.waitForTagged(main, MainTestSupport.storeItem("sticker.dimsum")).performClick();
		MainTestSupport.waitFor(() -> main.getContentFragment() instanceof PaidItemDetailFragment);

		View purchase = main.getContentFragment().getView().findViewById(R.id.store_detail_purchase);
		purchase.performClick();
		MainTestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ElvavoProgressDialog") != null);
		MainTestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ElvavoProgressDialog") == null);

		assertEquals(View.VISIBLE, purchase.getVisibility());
		DBStoreTransaction transaction = ManagedObjectFactory.StoreTransaction.getTransaction("sticker.dimsum", new ManagedObjectContext());
		assertTrue(transaction == null || !transaction.isClaimed());
		assertNull(ElvavoAssetManager.getInstance().getPackage("sticker.dimsum"));
	}
}
