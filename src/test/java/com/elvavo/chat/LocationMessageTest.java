/*
 * Signs up, opens a 1:1 room with a peer and sends, through sendContent, one piece of content that
 * carries both text and a location. It then reads the first stanza the platform queued offline for
 * the peer. That stanza must hold the geoloc namespace and lat and lon elements with the values
 * given.
 */
package com.elvavo.chat;

import com.elvavo.database.ManagedObjectContext;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.chat.outgoing.M800MessageContent;
import com.m800.sdk.chat.M800MessageLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

import java.util.ArrayList;

import static com.elvavo.chat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

/** A text sent with the location tag on reaches the peer with its coordinates. */
@RunWith(RobolectricTestRunner.class)
public class LocationMessageTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void locationTaggedTextReachesThePeerWithItsCoordinates() {
		ChatTestSupport.signUp("+85291230013");
		String peer = ChatTestSupport.peer("+85291230014");
		ElvavoChatRoom room = openChatWith(peer);

		// InputPanelPresenterImpl.sendMessageToRoom while the location tag is on
		room.sendContent(new M800MessageContent.Builder().setText("here").setLocation(new M800MessageLocation(22.3, 114.2)).build());

		// The peer never connects, so the message stays in its offline queue; getOrDefault covers
		// the time before any entry exists.
		waitFor(() -> !PlatformServer.state().offline.getOrDefault(peer, new ArrayList<>()).isEmpty());
		String stanza = PlatformServer.state().offline.get(peer).get(0).stanza;
		assertTrue(stanza, stanza.contains("http://jabber.org/protocol/geoloc"));
		// The coordinates are matched as literal text, so 22.3 and 114.2 must be written without
		// added digits or exponent form.
		assertTrue(stanza, stanza.contains("<lat>22.3</lat>"));
		assertTrue(stanza, stanza.contains("<lon>114.2</lon>"));
	}

	/** The room CreateRoomFragment.createSingleChat makes for the contact picked. */
	private static ElvavoChatRoom openChatWith(String peer) {
		ManagedObjectContext context = new ManagedObjectContext();
		ElvavoChatRoom room = ElvavoChatRoomFactory.getOneToOneChatRoom(peer, ElvavoChatType.NATIVE, context,
				ApplicationClass.getInstance().getConnection());
		// Saving the context stores the new room before it is returned and used for sending.
		context.save();
		return room;
	}

}
