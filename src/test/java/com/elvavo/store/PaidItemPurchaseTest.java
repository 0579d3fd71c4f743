package com.elvavo.store;

import android.app.Activity;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.store.fragment.StoreFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Buying a paid item: the server opens the transaction, the unpaid billing service ends the purchase, nothing is granted. */
@RunWith(RobolectricTestRunner.class)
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
		ElvavoStorefrontManager store = ElvavoStorefrontManager.getInstance();

		AtomicReference<ServerItem> item = new AtomicReference<>();
		store.queryItemDetails("sticker.dimsum", new IElvavoStoreQueryFinishedListener<ServerItem>() {
			@Override
			public void onQueryFinished(ServerItem result) {
				item.set(result);
			}

			@Override
			public void onQueryFailed(ElvavoIQ iq) {
			}
		});
		MainTestSupport.waitFor(() -> item.get() != null);
		assertFalse(item.get().isFreeItem());

		// what PaidItemDetailFragment does on "purchase": set up billing, then buy
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AtomicReference<Boolean> setup = new AtomicReference<>();
		store.setupStore(StoreFragment.storeType, result -> setup.set(result.isSuccess()));
		MainTestSupport.waitFor(() -> setup.get() != null);
		assertTrue("billing setup", setup.get());

		AtomicReference<String> finished = new AtomicReference<>();
		AtomicReference<Boolean> success = new AtomicReference<>();
		store.purchaseItem(item.get(), activity, false, (ok, transactionId, message) -> {
			success.set(ok);
			finished.set(String.valueOf(message));
		});
		MainTestSupport.waitFor(() -> finished.get() != null);

		assertEquals(Boolean.FALSE, success.get());
		assertTrue(finished.get(), finished.get().startsWith("Error purchasing"));
		DBStoreTransaction transaction = ManagedObjectFactory.StoreTransaction.getTransaction("sticker.dimsum", new ManagedObjectContext());
		assertTrue(transaction == null || !transaction.isClaimed());
	}
}
