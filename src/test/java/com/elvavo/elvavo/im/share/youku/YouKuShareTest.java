/*
 * Shares a portal video into a one-to-one chat with a location attached: the share fragment is
 * opened for a room with coordinates, a search through the action bar's search item lists results,
 * the first result opens YouKuVideoDetailsActivity, and its send button delivers the video. The
 * check reads the first stanza queued for the peer on the platform and expects the video's title
 * together with the latitude and longitude given at the start.
 */
package com.elvavo.elvavo.im.share.youku;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.SearchView;

import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;
import platform.State;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a portal video into a chat with the location on: a video found by search is sent with the location. */
@RunWith(RobolectricTestRunner.class)
public class YouKuShareTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void searchedVideoIsSentWithTheLocation() throws Exception {
		MainTestSupport.signUpAndConnect("+85291230053");
		State.User peer = MainTestSupport.otherUser("+85291230054");
		ElvavoChatRoom room = MainTestSupport.oneToOneRoom(PlatformServer.state().bareJid(peer));
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());

		// what the chat room's attachment panel does for a video with the location on (MediaPanelView.showLocation)
		YouKuShareFragment share = main.findOrCreateFragment(YouKuShareFragment.class);
		// These coordinates are what the stanza check at the end expects as lat and lon.
		share.setChatRoomWithLocation(room, 22.25, 114.5);
		main.showFragment(share, true);
		// The fragment's action bar item appears asynchronously, so the test polls until a shown
		// ActionMenuItemView exists under the decor view.
		MainTestSupport.waitFor(() -> MainTestSupport.findShown(main.getWindow().getDecorView(), ActionMenuItemView.class) != null);

		MainTestSupport.findShown(main.getWindow().getDecorView(), ActionMenuItemView.class).performClick();
		// Clicking the item opens the search view; idling lets it appear before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		((SearchView) MainTestSupport.findShown(main.getWindow().getDecorView(), SearchView.class)).setQuery("skyline", true);
		// Polls until the results fragment is showing and has its adapter, which means results
		// have arrived.
		MainTestSupport.waitFor(() -> main.getContentFragment() instanceof YouKuSearchResultFragment
				&& ((YouKuSearchResultFragment) main.getContentFragment()).getListAdapter() != null);
		((YouKuSearchResultFragment) main.getContentFragment()).getListView().performItemClick(null, 0, 0);
		// The item click starts the details activity; nextStarted returns that intent without
		// running it, so the activity is built from it below.
		Intent found = MainTestSupport.nextStarted();
		assertEquals(YouKuVideoDetailsActivity.class.getName(), found.getComponent().getClassName());

		YouKuVideoDetailsActivity video = Robolectric.buildActivity(YouKuVideoDetailsActivity.class, found).setup().get();
		video.findViewById(R.id.layout_btn_youku_send).performClick();
		MainTestSupport.waitFor(() -> !PlatformServer.state().offline.getOrDefault(PlatformServer.state().bareJid(peer), new ArrayList<>()).isEmpty());
		String stanza = PlatformServer.state().offline.get(PlatformServer.state().bareJid(peer)).get(0).stanza;
		// The query is "skyline" but the stanza must contain "Skyline", so it carries the video's
		// title from the results, not the query text.
		assertTrue(stanza, stanza.contains("Skyline") && stanza.contains("<lat>22.25</lat>") && stanza.contains("<lon>114.5</lon>"));
	}
}
