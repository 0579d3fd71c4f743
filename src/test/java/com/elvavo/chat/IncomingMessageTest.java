package com.elvavo.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.service.JobIntentServiceTestShadow;
import com.elvavo.elvavo.im.ui.TabHostTestShadow;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.ui.chatlist.ChatsListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import platform.PlatformServer;
import platform.xmpp.Element;

import java.util.HashMap;
import java.util.Map;

import static com.elvavo.elvavo.main.MainTestSupport.chatListRow;
import static com.elvavo.elvavo.main.MainTestSupport.shownText;
import static com.elvavo.elvavo.main.MainTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Receiving in a 1:1 chat, and a gift notice from the store shown as its text. The peer is played
 * by the platform stand-in: the test hands its message to the XMPP stand-in for the app's session
 * (a second app instance cannot run in this JVM, the app's SDK objects being process singletons).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = {TabHostTestShadow.class, TabHostTestShadow.TabSpecShadow.class, JobIntentServiceTestShadow.class})
public class IncomingMessageTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void messageFromAPeerShowsInTheChatListAndItsRoomWithItsNotification() throws Exception {
		String me = ChatTestSupport.signUp("+85291230003");
		String peer = ChatTestSupport.peer("+85291230004");
		MainActivity main = MainTestSupport.startMain(chatsIntent());
		waitFor(() -> main.getContentFragment() instanceof ChatsListFragment);

		Element m = new Element("message").attr("id", "peer-1").attr("type", "chat").attr("from", peer + "/phone").attr("to", me);
		m.addChild("body", null).text("hi from the peer");
		// the name the peer's app sends with each message
		m.addChild("nick", "http://jabber.org/protocol/nick").text("Peter Peer");
		PlatformServer.xmpp().deliver(me, m, true);

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertTrue(String.valueOf(n.extras), String.valueOf(n.extras).contains("hi from the peer"));
		// the row is named by the peer, with the message under it
		waitFor(() -> chatListRow(main, "Peter Peer") != null);
		View row = chatListRow(main, "Peter Peer");
		assertTrue(shownText(row, "hi from the peer") != null);

		row.performClick();
		waitFor(() -> shownText(main.findViewById(R.id.chat_message_list_container), "hi from the peer") != null);
		// with the unknown-sender banner closed, the messages have the room's free height
		main.findViewById(R.id.unknown_user_close_btn).performClick();
		waitFor(() -> main.findViewById(R.id.chat_message_list_container).getHeight() > 0);

		main.onBackPressed();
		waitFor(() -> main.getContentFragment() instanceof ChatsListFragment && chatListRow(main, "Peter Peer") != null);

		// a gift notice from the store: its chat message is json, read back as its text
		Map<String, String> gift = new HashMap<>();
		gift.put("item", "pack1");
		gift.put("name", "Peer");
		PlatformServer.xmpp().notifyUser(me, "com.elvavo.notification.store.gift.received", "A sticker pack for you", gift, null);
		waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(x -> String.valueOf(x.extras).contains("A sticker pack for you")));
		assertTrue(shadowOf(nm).getAllNotifications().stream().noneMatch(x -> String.valueOf(x.extras).contains("\"type\"")));
	}

	static Intent chatsIntent() {
		Intent intent = MainTestSupport.mainIntent();
		intent.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CHATS.ordinal());
		return intent;
	}
}
