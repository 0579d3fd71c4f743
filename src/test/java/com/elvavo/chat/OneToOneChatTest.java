package com.elvavo.chat;

import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.chat.outgoing.M800MessageContent;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;
import platform.State;
import platform.xmpp.Element;

import java.util.ArrayList;
import java.util.List;

import static com.elvavo.chat.ChatTestSupport.messages;
import static com.elvavo.chat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Sending in a 1:1 chat. The peer is played by the platform stand-in and stays offline, so what
 * reaches it is what the platform queues for it (State.offline): a second app instance cannot run
 * in this JVM (the app's SDK objects are process singletons), and a second XMPP client would only
 * show the routing the queue already shows.
 */
@RunWith(RobolectricTestRunner.class)
public class OneToOneChatTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void textSentInA11ChatReachesThePeerAndIsMarkedSentByTheServerReceipt() {
		String me = ChatTestSupport.signUp("+85291230001");
		String peer = ChatTestSupport.peer("+85291230002");
		ElvavoChatRoom room = openChatWith(peer);

		// what the chat room's send button ends in (InputPanelPresenterImpl.sendMessageToRoom)
		room.sendContent(new M800MessageContent.Builder().setText("hello from the app").build());

		waitFor(() -> !PlatformServer.state().offline.getOrDefault(peer, new ArrayList<>()).isEmpty());
		List<State.Queued> queued = PlatformServer.state().offline.get(peer);
		assertTrue(queued.get(0).stanza, queued.get(0).stanza.contains("<body>hello from the app</body>"));
		waitFor(() -> status(room.getRoomJid(), 0) == IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED);

		// the peer's receipt marks only the message whose id it names
		room.sendContent(new M800MessageContent.Builder().setText("and again").build());
		waitFor(() -> status(room.getRoomJid(), 1) == IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED);
		String second = messages(room.getRoomJid()).get(1).getChatMessage().getMessageId();
		Element receipt = new Element("message").attr("id", "rcpt-1").attr("from", peer + "/phone").attr("to", me);
		receipt.addChild("received", "urn:xmpp:receipts").attr("id", second);
		PlatformServer.xmpp().deliver(me, receipt, true);
		waitFor(() -> status(room.getRoomJid(), 1) == IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED);
		assertEquals(IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED, status(room.getRoomJid(), 0));

		// the client receipt for a peer's chat message is a normal message
		Message m = new Message(me, Message.Type.chat);
		m.setFrom(peer + "/phone");
		m.setBody("tell me you got this");
		ElvavoMessage reply = ElvavoMessage.fromPacket(m).genReceiptResponse(m.getPacketID());
		assertEquals(Message.Type.normal, ElvavoMessage.toPacket(reply).getType());
	}

	/** The room CreateRoomFragment.createSingleChat makes for the contact picked. */
	private static ElvavoChatRoom openChatWith(String peer) {
		ManagedObjectContext context = new ManagedObjectContext();
		ElvavoChatRoom room = ElvavoChatRoomFactory.getOneToOneChatRoom(peer, ElvavoChatType.NATIVE, context,
				ApplicationClass.getInstance().getConnection());
		context.save();
		return room;
	}

	private static IM800Message.MessageStatus status(String roomId, int index) {
		List<DBChatMessageView> list = messages(roomId);
		return list.size() > index ? list.get(index).getChatMessage().getStatus() : null;
	}
}
