package com.elvavo.store;

import android.app.Activity;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertTrue;

/** A gift, as the send-gift screen buys it: the item checked out for a friend is claimed for the friend, not the sender. */
@RunWith(RobolectricTestRunner.class)
public class GiftPurchaseTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void giftGoesToTheFriend() throws Exception {
		State state = PlatformServer.state();
		String friend = state.bareJid(MainTestSupport.otherUser("+85291230182"));
		MainTestSupport.signUpAndConnect("+85291230181");
		MainTestSupport.waitFor(() -> ElvavoStorefrontManager.getInstance() != null);
		ElvavoStorefrontManager store = ElvavoStorefrontManager.getInstance();

		AtomicReference<ServerItem> item = new AtomicReference<>();
		store.queryItemDetails("sticker.harbour", new IElvavoStoreQueryFinishedListener<ServerItem>() {
			@Override
			public void onQueryFinished(ServerItem result) {
				item.set(result);
			}

			@Override
			public void onQueryFailed(ElvavoIQ iq) {
			}
		});
		MainTestSupport.waitFor(() -> item.get() != null);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AtomicReference<Boolean> success = new AtomicReference<>();
		store.purchaseItemForElvavoFriend(friend, item.get(), activity, (ok, transactionId, message) -> success.set(ok));
		MainTestSupport.waitFor(() -> success.get() != null);

		// the claimed item's download is issued to its owner, the friend, who never signed in
		assertTrue(state.fileTokens.containsValue(friend));
	}
}
