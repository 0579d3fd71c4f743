/*
 * Drives the video share screen for a one-to-one chat through two paths. First, the most viewed
 * list loads from the video API; picking its first item starts YoutubeVideoDetailsActivity with
 * this chat's room id and the item's ID. Then a row is rebound while its thumbnail is still
 * loading from a socket the test holds open, and the row must stay without a bitmap once that load
 * completes. Last, a search result is opened and sent, and the first stanza queued for the peer
 * must carry its title. mostViewed finds the child fragment that holds the list.
 */
package com.elvavo.elvavo.im.share.youtube;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a video into a chat: the share screen lists the most viewed videos from the video API, the one picked opens for this chat, and a video found by search is sent to it. */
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
		ElvavoChatRoom room = MainTestSupport.oneToOneRoom(PlatformServer.state().bareJid(peer));
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());

		// what the chat room's attachment panel does for a video (MediaPanelView.showLocation)
		YoutubeShareFragment share = main.findOrCreateFragment(YoutubeShareFragment.class);
		share.setChatRoom(room);
		main.showFragment(share, true);
		// mostViewed returns null until the share fragment is added and its child fragment exists,
		// so both conditions are polled.
		MainTestSupport.waitFor(() -> mostViewed(share) != null && mostViewed(share).getListAdapter() != null);

		ListView list = mostViewed(share).getListView();
		assertTrue(list.getAdapter().getCount() > 0);
		YoutubeItem first = (YoutubeItem) list.getAdapter().getItem(0);
		// The first item's ID must start with "vid"; the message shows the ID if it does not.
		assertTrue(first.getYoutubeID(), first.getYoutubeID().startsWith("vid"));
		list.performItemClick(null, 0, 0);

		Intent details = MainTestSupport.nextStarted();
		assertEquals(YoutubeVideoDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The details intent carries this chat's room id and the picked video's ID as extras.
		assertEquals(room.getDbRoom().getRoomId(), details.getStringExtra("chatroomId"));
		assertEquals(first.getYoutubeID(), details.getStringExtra("youtubeID"));

		// a row bound again while its thumbnail still loads: a video without a thumbnail leaves it empty
		MainTestSupport.waitFor(() -> list.getChildCount() > 0);
		YoutubeListViewItem row = (YoutubeListViewItem) list.getChildAt(0);
		// A loopback server socket that the test answers by hand; port 0 takes any free port, so
		// the thumbnail request can be held open as long as needed.
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Binding an item whose thumbnail points at the held socket starts a load that waits
			// for the test's reply.
			row.setYoutubeListViewItem(new YoutubeItem("vidslow", "Slow", 1, 60, "http://127.0.0.1:" + slow.getLocalPort() + "/slow.png"));
			// accept returns once that load has connected, so the row is rebound only while the
			// first load is in flight.
			try (Socket pending = slow.accept()) {
				// The row is rebound to an item with an empty thumbnail URL; the check below
				// requires it to stay empty after the slow load finishes.
				row.setYoutubeListViewItem(new YoutubeItem("vidnone", "No thumbnail", 1, 60, ""));
				BufferedReader request = new BufferedReader(new InputStreamReader(pending.getInputStream()));
				// Reads request lines up to the blank line that ends the HTTP headers.
				while (!request.readLine().isEmpty()) {
				}
				// Real image bytes from the first item's thumbnail are served so the slow load
				// succeeds; only a successful late load shows whether it lands on a row already
				// rebound.
				byte[] png = new URL(first.getThumbnailURL()).openStream().readAllBytes();
				pending.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + png.length + "\r\n\r\n").getBytes());
				pending.getOutputStream().write(png);
				// Closing the output ends the response body, letting the load finish.
				pending.shutdownOutput();
				// Polls until no thread whose class name ends in $LoadThread is alive, so the slow
				// load is done before the image is checked.
				MainTestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("$LoadThread")));
			}
		}
		// No BitmapDrawable means the late image was not applied to the row rebound with the empty
		// URL.
		assertFalse(((ImageView) row.findViewById(R.id.thumbnailImageView)).getDrawable() instanceof BitmapDrawable);

		// the search in the action bar: the result picked opens for this chat and its Send shares it
		View search = MainTestSupport.findShown(main.getWindow().getDecorView(), ActionMenuItemView.class);
		search.performClick();
		// Idling lets the search view open before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		((SearchView) MainTestSupport.findShown(main.getWindow().getDecorView(), SearchView.class)).setQuery("harbour", true);
		MainTestSupport.waitFor(() -> main.getContentFragment() instanceof YoutubeSearchResultFragment
				&& ((YoutubeSearchResultFragment) main.getContentFragment()).getListAdapter() != null);
		((YoutubeSearchResultFragment) main.getContentFragment()).getListView().performItemClick(null, 0, 0);
		Intent found = MainTestSupport.nextStarted();
		// The search result's intent carries the same chat room id as the most viewed pick.
		assertEquals(room.getDbRoom().getRoomId(), found.getStringExtra("chatroomId"));
		YoutubeVideoDetailsActivity video = Robolectric.buildActivity(YoutubeVideoDetailsActivity.class, found).setup().get();
		View send = video.findViewById(R.id.layout_btn_youtube_send);
		// The send button must be visible, because the details were opened with a chat room id.
		assertEquals(View.VISIBLE, send.getVisibility());
		send.performClick();
		MainTestSupport.waitFor(() -> !PlatformServer.state().offline.getOrDefault(PlatformServer.state().bareJid(peer), new ArrayList<>()).isEmpty());
		String stanza = PlatformServer.state().offline.get(PlatformServer.state().bareJid(peer)).get(0).stanza;
		// The stanza carries the title of the search result that was sent.
		assertTrue(stanza, stanza.contains("Harbour Lights at Night"));
	}

	private static YoutubeShareMostViewedFragment mostViewed(YoutubeShareFragment share) {
		// Returns null before the share fragment is added, since its child fragment manager cannot
		// be used until then.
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
