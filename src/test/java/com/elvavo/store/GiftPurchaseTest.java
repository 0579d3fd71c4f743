/*
 * Follows a sticker gift end to end under Robolectric. A friend with the profile name "Alice
 * Friend" is created on PlatformServer and put into the signed-up user's roster before the
 * connection opens. The test opens the sticker tab, taps sticker.harbour, and in its
 * FreeItemDetailFragment taps the gift button, which starts SendGiftActivity for a result. That
 * activity is built by hand from the captured intent, and Alice's row is clicked. The picker's
 * result is then fed back to MainActivity, and the test ends once the server has issued a file
 * token tied to the friend's bare JID.
 */
package com.elvavo.store;

import android.view.View;
import android.widget.ListView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.ui.TabHostTestShadow;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.store.SendGiftActivity;
import com.elvavo.elvavo.store.fragment.FreeItemDetailFragment;
import com.elvavo.elvavo.store.fragment.StorefrontTabObject;
import com.elvavo.elvavo.im.fragment.chatContacts.ChatContactsAdapter;
import com.m800.sdk.common.M800ManagementImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A gift from the store: the item's gift button opens the friend picker; the item is checked out for the picked friend and claimed for the friend, not the sender. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabHostTestShadow.class, TabHostTestShadow.TabSpecShadow.class})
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
		State.User alice = MainTestSupport.otherUser("+85291230182");
		alice.profile.put("com.elvavo.user.profile.name", "Alice Friend");
		State.User me = MainTestSupport.signUp("+85291230181");
		State.RosterItem friend = new State.RosterItem();
		friend.jid = PlatformServer.state().bareJid(alice);
		friend.phone = "+85291230182";
		// The roster is edited in the server state before connect(), so the friend list the client
		// receives already holds Alice.
		me.roster.put(friend.jid, friend);
		M800ManagementImpl.getInstance().connect();
		// The store tab needs both the connection and the store manager before it can load items.
		MainTestSupport.waitFor(() -> ApplicationClass.getInstance().getConnection() != null && ElvavoStorefrontManager.getInstance() != null);

		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		MainTestSupport.openStoreTab(main, StorefrontTabObject.Type.STICKER);
		MainTestSupport.waitForTagged(main, MainTestSupport.storeItem("sticker.harbour")).performClick();
		MainTestSupport.waitFor(() -> main.getContentFragment() instanceof FreeItemDetailFragment);
		main.getContentFragment().getView().findViewById(R.id.store_detail_gift).performClick();

		// Robolectric records the started activity instead of launching it; the recorded request
		// supplies the intent that receiveResult later matches.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SendGiftActivity.class.getName(), request.intent.getComponent().getClassName());
		// setup() takes the picker through create to resume, so its contacts list is built.
		SendGiftActivity picker = Robolectric.buildActivity(SendGiftActivity.class, request.intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.contacts_listview);
		View[] row = new View[1];
		// Rows appear once the adapter has data; the match is stored in row[0] because a lambda
		// cannot assign a local variable.
		MainTestSupport.waitFor(() -> (row[0] = MainTestSupport.findByTag(list, tag -> tag instanceof ChatContactsAdapter.ChatContactsAdapterViewHolder
				&& "Alice Friend".equals(((ChatContactsAdapter.ChatContactsAdapterViewHolder) tag).nameText.getText().toString()))) != null);
		// performItemClick needs the row's adapter position and id, both taken from the list
		// rather than assumed.
		int position = list.getPositionForView(row[0]);
		list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
		MainTestSupport.waitFor(() -> shadowOf(picker).getResultIntent() != null);
		// Returns the picker's code and data to MainActivity as the answer to the original
		// request, which leads to the checkout for the picked friend.
		shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		// the claimed item's download is issued to its owner, the friend, who never signed in
		MainTestSupport.waitFor(() -> PlatformServer.state().fileTokens.containsValue(friend.jid));
	}
}
