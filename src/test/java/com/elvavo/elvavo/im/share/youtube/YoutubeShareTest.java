package com.elvavo.elvavo.im.share.youtube;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sharing a video into a chat: the share screen lists the most viewed videos from the video API, and the one picked opens for this chat. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeShareTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void mostViewedVideoPickedOpensForTheChat() throws Exception {
		MainTestSupport.signUpAndConnect("+85291230051");
		State.User peer = MainTestSupport.otherUser("+85291230052");
		ManagedObjectContext context = new ManagedObjectContext();
		ElvavoChatRoom room = ElvavoChatRoomFactory.getOneToOneChatRoom(PlatformServer.state().bareJid(peer),
				ElvavoChatType.NATIVE, context, ApplicationClass.getInstance().getConnection());
		context.save();
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());

		// what the chat room's attachment panel does for a video (MediaPanelView.showLocation)
		YoutubeShareFragment share = main.findOrCreateFragment(YoutubeShareFragment.class);
		share.setChatRoom(room);
		main.showFragment(share, true);
		MainTestSupport.waitFor(() -> mostViewed(share) != null && mostViewed(share).getListAdapter() != null);

		ListView list = mostViewed(share).getListView();
		assertTrue(list.getAdapter().getCount() > 0);
		YoutubeItem first = (YoutubeItem) list.getAdapter().getItem(0);
		assertTrue(first.getYoutubeID(), first.getYoutubeID().startsWith("vid"));
		list.performItemClick(null, 0, 0);

		Intent details = MainTestSupport.nextStarted();
		assertEquals(YoutubeVideoDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(room.getDbRoom().getRoomId(), details.getStringExtra("chatroomId"));
		assertEquals(first.getYoutubeID(), details.getStringExtra("youtubeID"));
	}

	private static YoutubeShareMostViewedFragment mostViewed(YoutubeShareFragment share) {
		if (!share.isAdded()) {
			return null;
		}
		for (Fragment f : share.getChildFragmentManager().getFragments()) {
			if (f instanceof YoutubeShareMostViewedFragment) {
				return (YoutubeShareMostViewedFragment) f;
			}
		}
		return null;
	}
}
