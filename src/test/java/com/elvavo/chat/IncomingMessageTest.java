package com.elvavo.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.elvavo.database.DBChatMessage;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.elvavo.main.ApplicationClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;
import platform.xmpp.Element;

import java.util.HashMap;
import java.util.Map;

import static com.elvavo.chat.ChatTestSupport.messages;
import static com.elvavo.chat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Receiving in a 1:1 chat, and a gift notice from the store shown as its text. The peer is played
 * by the platform stand-in: the test hands its message to the XMPP stand-in for the app's session
 * (a second app instance cannot run in this JVM, the app's SDK objects being process singletons).
 */
@RunWith(RobolectricTestRunner.class)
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
	public void messageFromAPeerIsStoredInItsChatRoomAndNotified() {
		String me = ChatTestSupport.signUp("+85291230003");
		String peer = ChatTestSupport.peer("+85291230004");

		Element m = new Element("message").attr("id", "peer-1").attr("type", "chat").attr("from", peer + "/phone").attr("to", me);
		m.addChild("body", null).text("hi from the peer");
		PlatformServer.xmpp().deliver(me, m, true);

		ElvavoChatRoom room = openChatWith(peer);
		waitFor(() -> !messages(room.getRoomJid()).isEmpty());
		DBChatMessage in = messages(room.getRoomJid()).get(0).getChatMessage();
		assertEquals("peer-1", in.getMessageId());
		assertEquals(IM800Message.MessageDirection.INCOMING, in.getDirection());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertTrue(String.valueOf(n.extras), String.valueOf(n.extras).contains("hi from the peer"));

		// a gift notice from the store: its chat message is json, read back as its text
		Map<String, String> gift = new HashMap<>();
		gift.put("item", "pack1");
		gift.put("name", "Peer");
		PlatformServer.xmpp().notifyUser(me, "com.elvavo.notification.store.gift.received", "A sticker pack for you", gift, null);
		waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(x -> String.valueOf(x.extras).contains("A sticker pack for you")));
		assertTrue(shadowOf(nm).getAllNotifications().stream().noneMatch(x -> String.valueOf(x.extras).contains("\"type\"")));
	}

	/** The room CreateRoomFragment.createSingleChat makes for the contact picked. */
	private static ElvavoChatRoom openChatWith(String peer) {
		ManagedObjectContext context = new ManagedObjectContext();
		ElvavoChatRoom room = ElvavoChatRoomFactory.getOneToOneChatRoom(peer, ElvavoChatType.NATIVE, context,
				ApplicationClass.getInstance().getConnection());
		context.save();
		return room;
	}

}
