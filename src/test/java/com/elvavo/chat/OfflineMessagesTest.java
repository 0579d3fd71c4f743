/*
 * Pushes two messages with delay stamps to the signed-up user, the later one first. Only then does
 * it open the 1:1 room with the sender. It polls until the room lists both messages, then checks
 * that they are ordered oldest first and that each one's date equals its stamp to the millisecond.
 */
package com.elvavo.chat;

import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.main.ApplicationClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;
import platform.xmpp.Element;
import platform.xmpp.XmppServer;

import java.util.List;

import static com.elvavo.chat.ChatTestSupport.messages;
import static com.elvavo.chat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

/** Messages kept for the user while away come with a delay stamp: they take the stamp as their time and show in that order. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMessagesTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void delayedMessagesAreDatedByTheirStampAndShownInThatOrder() {
		String me = ChatTestSupport.signUp("+85291230005");
		String peer = ChatTestSupport.peer("+85291230006");
		// Both expected dates come from this one reading of now: first at now minus 60000 (a
		// minute back), second at now minus 30000.
		long now = System.currentTimeMillis();
		// the later one arrives first
		PlatformServer.xmpp().deliver(me, delayed("off-2", peer, me, "second", now - 30000), true);
		PlatformServer.xmpp().deliver(me, delayed("off-1", peer, me, "first", now - 60000), true);

		ManagedObjectContext context = new ManagedObjectContext();
		// The room is made after both deliveries, so it must pick up messages that already
		// arrived.
		ElvavoChatRoom room = ElvavoChatRoomFactory.getOneToOneChatRoom(peer, ElvavoChatType.NATIVE, context,
				ApplicationClass.getInstance().getConnection());
		context.save();
		waitFor(() -> messages(room.getRoomJid()).size() == 2);
		List<DBChatMessageView> shown = messages(room.getRoomJid());
		assertEquals("off-1", shown.get(0).getChatMessage().getMessageId());
		// The exact match means the stamp must carry milliseconds through XmppServer.stamp and
		// back, since now is not rounded.
		assertEquals(now - 60000, shown.get(0).getChatMessage().getDate());
		assertEquals("off-2", shown.get(1).getChatMessage().getMessageId());
		assertEquals(now - 30000, shown.get(1).getChatMessage().getDate());
	}

	/**
	 * Builds a chat message from the sender's phone resource, with an urn:xmpp:delay child whose
	 * stamp is formatted from time.
	 */
	private static Element delayed(String id, String from, String to, String body, long time) {
		Element m = new Element("message").attr("id", id).attr("type", "chat").attr("from", from + "/phone").attr("to", to);
		m.addChild("body", null).text(body);
		m.addChild("delay", "urn:xmpp:delay").attr("from", "localhost").attr("stamp", XmppServer.stamp(time));
		return m;
	}
}
