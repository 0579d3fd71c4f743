/*
 * Signs up and connects a user, makes one-to-one rooms with two other users and delivers one
 * incoming message into each through the server's XMPP side. ForwardMessageActivity starts with
 * the id of Alice's message. Once its chat list is in place, the test clicks Bob's row and
 * confirms the dialog. It checks that the main screen is told to open Bob's room and that only
 * Bob's offline queue holds the forwarded text. A second instance then switches to the contacts
 * tab and back before loading ends, and the test checks that the chat list is still shown with its
 * chat adapter.
 */
package com.elvavo.elvavo.im.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatRoomView;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.service.ForwardTestSupport;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.ui.chatlist.TempChatListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import platform.PlatformServer;
import platform.State;
import platform.xmpp.Element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Forwarding a message: the user picks another chat, confirms, the message goes to that chat's peer and the chat opens. */
@RunWith(RobolectricTestRunner.class)
public class ForwardMessageActivityTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void messageIsForwardedToThePickedChatWhichThenOpens() throws Exception {
		// Bare JIDs are used both as room peers and as offline-queue keys.
		String me = PlatformServer.state().bareJid(MainTestSupport.signUpAndConnect("+85291230041"));
		String alice = PlatformServer.state().bareJid(MainTestSupport.otherUser("+85291230042"));
		String bob = PlatformServer.state().bareJid(MainTestSupport.otherUser("+85291230043"));
		// The message id given here is the id that the forward intent passes on.
		String aliceRoom = chatWith(alice, me, "alice-1", "a note worth passing on");
		String bobRoom = chatWith(bob, me, "bob-1", "hi");

		Intent forward = new Intent(RuntimeEnvironment.getApplication(), ForwardMessageActivity.class);
		ArrayList<String> ids = new ArrayList<>();
		ids.add("alice-1");
		forward.putStringArrayListExtra("extra_message_ids", ids);
		ForwardMessageActivity activity = Robolectric.buildActivity(ForwardMessageActivity.class, forward).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.contacts_listview);
		// Runs the full chat-list load now; the wait below ends once that list's adapter is in
		// place.
		ForwardTestSupport.runChatListFullLoad();
		// The list has a header, so its adapter is a HeaderViewListAdapter and the chat adapter is
		// the one it wraps.
		MainTestSupport.waitFor(() -> list.getAdapter() instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() instanceof TempChatListAdapter);

		TempChatListAdapter chats = (TempChatListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		int bobRow = -1;
		// Scans every row; bobRow stays -1 when no row holds Bob's room.
		for (int i = 0; i < chats.getCount(); i++) {
			if (bobRoom.equals(((DBChatRoomView) chats.getItem(i)).getChatRoom().getRoomId())) {
				bobRow = i;
			}
		}
		assertTrue("Bob's chat is not offered", bobRow >= 0);
		// Passing the row's own view, its position and id 0 clicks that row the way a tap would.
		list.performItemClick(list.getAdapter().getView(bobRow, null, list), bobRow, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button confirms the forward.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Intent opened = MainTestSupport.waitForMainStarted();
		// The extra names the room the main screen should open.
		assertEquals(bobRoom, opened.getStringExtra("com.elvavo.elvavo.open_chatroom"));

		// Bob is offline, so the server keeps the forwarded message for him; Alice gets nothing
		MainTestSupport.waitFor(() -> PlatformServer.state().offline.get(bob) != null
				&& !PlatformServer.state().offline.get(bob).isEmpty());
		List<State.Queued> queued = PlatformServer.state().offline.get(bob);
		assertTrue(queued.get(0).stanza, queued.get(0).stanza.contains("a note worth passing on"));
		// Either no queue or an empty queue means nothing was sent to Alice.
		assertTrue(PlatformServer.state().offline.get(alice) == null || PlatformServer.state().offline.get(alice).isEmpty());

		// The user looks at the contacts tab and goes back to the chats before the contacts have
		// loaded: the chats stay listed when the contacts arrive
		ForwardMessageActivity again = Robolectric.buildActivity(ForwardMessageActivity.class, forward).setup().get();
		ListView chatList = (ListView) again.findViewById(R.id.contacts_listview);
		MainTestSupport.waitFor(() -> chatList.getAdapter() instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) chatList.getAdapter()).getWrappedAdapter() instanceof TempChatListAdapter);
		again.findViewById(R.id.btn_elvavo_contact).performClick();
		again.findViewById(R.id.btn_elvavo_chat).performClick();
		// Waiting until no loader runs lets a late contacts result arrive before the asserts.
		MainTestSupport.waitFor(() -> !again.getSupportLoaderManager().hasRunningLoaders());
		assertEquals(View.VISIBLE, chatList.getVisibility());
		assertTrue(((HeaderViewListAdapter) chatList.getAdapter()).getWrappedAdapter() instanceof TempChatListAdapter);
	}

	/** A one-to-one chat with the peer, who wrote the given message in it; returns the room id. */
	private static String chatWith(String peer, String me, String messageId, String text) throws Exception {
		// The room is made and saved the same way the tests above do it, then filled by an
		// incoming message.
		ManagedObjectContext moc = new ManagedObjectContext();
		String roomJid = ElvavoChatRoomFactory.getOneToOneChatRoom(peer, ElvavoChatType.NATIVE, moc,
				ApplicationClass.getInstance().getConnection()).getRoomJid();
		moc.save();
		// The message comes from the peer's full JID with a resource and is addressed to the
		// user's bare JID.
		Element message = new Element("message").attr("id", messageId).attr("type", "chat")
				.attr("from", peer + "/phone").attr("to", me);
		message.addChild("body", null).text(text);
		PlatformServer.xmpp().deliver(me, message, true);
		// Waits until the delivered message is stored in that room; asking for up to 10 messages
		// is enough to see one.
		MainTestSupport.waitFor(() -> !ManagedObjectFactory.ChatMessageView.listChatMessages(roomJid, 10, false, null).isEmpty());
		return roomJid;
	}
}
