/*
 * Signs up a user, opens a one-to-one room with a peer and builds SharePanelPresenterImpl over
 * that room. It then taps a sticker by calling onItemClick directly with a package id and an asset
 * id. The peer is offline, so the test waits for its offline queue to hold a stanza and checks the
 * resource namespace and the sticker's type, id and package attributes.
 */
package com.elvavo.chat;

import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.im.fragment.chatRoom.share.SharePanelPresenterImpl;
import com.elvavo.elvavo.im.ui.sharepanel.IChatRoomSharePanelOnItemClickListener;
import com.elvavo.elvavo.im.ui.sharepanel.SharePanelType;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.LocationUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;

import java.util.ArrayList;

import static com.elvavo.chat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

/** A sticker tapped in the share panel goes to the peer as a sticker resource naming its package and asset. */
@RunWith(RobolectricTestRunner.class)
public class StickerMessageTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void stickerTappedIsSentAsItsAsset() {
		ChatTestSupport.signUp("+85291230111");
		String peer = ChatTestSupport.peer("+85291230112");
		ManagedObjectContext context = new ManagedObjectContext();
		ElvavoChatRoom room = ElvavoChatRoomFactory.getOneToOneChatRoom(peer, ElvavoChatType.NATIVE, context,
				ApplicationClass.getInstance().getConnection());
		context.save();
		// The presenter is driven straight through onItemClick, with no sticker view involved.
		SharePanelPresenterImpl panel = new SharePanelPresenterImpl(null, RuntimeEnvironment.getApplication(), room,
				LocationUtil.getInstance(RuntimeEnvironment.getApplication()));

		// what a sticker page hands the share panel for a tap: its package, then the sticker's asset id
		panel.onItemClick(SharePanelType.sticker, "pkg-cats", "cat-wave", 0,
				IChatRoomSharePanelOnItemClickListener.ActionType.SendMessage);

		// Polls until the platform server has queued something for the peer; getOrDefault keeps
		// the check free of nulls before then.
		waitFor(() -> !PlatformServer.state().offline.getOrDefault(peer, new ArrayList<>()).isEmpty());
		String stanza = PlatformServer.state().offline.get(peer).get(0).stanza;
		assertTrue(stanza, stanza.contains("urn:elvavo:resource"));
		// The checks match quoted XML attributes, so the values must appear exactly as passed to
		// onItemClick.
		assertTrue(stanza, stanza.contains("type=\"sticker\""));
		assertTrue(stanza, stanza.contains("id=\"cat-wave\""));
		// The package id passed first to onItemClick comes back as packageId, and the asset id as
		// id.
		assertTrue(stanza, stanza.contains("packageId=\"pkg-cats\""));
	}
}
