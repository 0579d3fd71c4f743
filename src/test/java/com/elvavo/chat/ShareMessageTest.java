/*
 * Signs up a local user, opens a one-to-one native chat room with a peer, runs the app's music
 * search through QueryAsyncTask and parses the result into items. It then sends the only item
 * found as ITUNES share content built from that item's fields. The platform server runs only for
 * the span of each test and holds the peer's offline queue, so the test waits for a stanza there
 * and checks its resource namespace, share type and song title. The search has to finish before
 * the send, because the share attributes are read from the parsed item.
 */
package com.elvavo.chat;

import com.elvavo.chat.outgoing.simple.M800ShareContent;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.im.share.itunes.ITunesItem;
import com.elvavo.elvavo.im.share.utility.ITunesUtils;
import com.elvavo.elvavo.im.share.utility.QueryAsyncTask;
import com.elvavo.elvavo.main.ApplicationClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.elvavo.chat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sharing a song: the music search goes to the web API the app's settings name, and the song picked goes to the peer as a shared resource. */
@RunWith(RobolectricTestRunner.class)
public class ShareMessageTest {

	@Before
	public void startPlatform() throws Exception {
		// Each test gets its own running server, which stopPlatform shuts down after the test.
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void songFoundBySearchIsSharedIntoTheChat() throws Exception {
		ChatTestSupport.signUp("+85291230011");
		String peer = ChatTestSupport.peer("+85291230012");
		ManagedObjectContext context = new ManagedObjectContext();
		ElvavoChatRoom room = ElvavoChatRoomFactory.getOneToOneChatRoom(peer, ElvavoChatType.NATIVE, context,
				ApplicationClass.getInstance().getConnection());
		// The new room is saved before any content is sent through it.
		context.save();

		// A null value means the query has not answered yet.
		AtomicReference<String> found = new AtomicReference<>();
		new QueryAsyncTask(new QueryAsyncTask.QueryListener() {
			@Override
			public void onQueryStart() {
			}

			@Override
			public void onQueryResult(String result) {
				found.set(result);
			}

			@Override
			public void onQueryNoResult() {
				// An empty string also ends the wait below; parsing it is expected to yield no
				// items, so the size check then fails instead of the test hanging.
				found.set("");
			}
		}, ITunesUtils.buildSearchUrl("ferry", 20)).execute();
		// waitFor polls until one of the listener callbacks has stored a value.
		waitFor(() -> found.get() != null);
		List<ITunesItem> songs = ITunesUtils.parseSearchResults(found.get());
		assertEquals(1, songs.size());
		ITunesItem song = songs.get(0);
		assertEquals("Midnight Ferry", song.getTitle());

		// what ITunesSearchResultFragment sends for the song picked
		HashMap<String, String> map = new HashMap<>();
		map.put("trackId", song.getTrackLink());
		map.put("trackName", song.getTitle());
		map.put("artistName", song.getArtistName());
		map.put("artworkUrl", song.getThumbnailUrls().get(0));
		map.put("previewUrl", song.getPreviewUrl());
		// Every attribute comes from the single parsed item, so a change to the search result
		// changes what is sent.
		room.sendContent(new M800ShareContent.Builder().setShareType(M800ShareContent.ShareType.ITUNES).setAttributes(map).build());

		// The peer never connects, so the message lands in its offline queue; getOrDefault avoids
		// a null before the first stanza is queued.
		waitFor(() -> !PlatformServer.state().offline.getOrDefault(peer, new ArrayList<>()).isEmpty());
		String stanza = PlatformServer.state().offline.get(peer).get(0).stanza;
		// The stanza is also the assertion message, so a failure prints what was actually sent.
		assertTrue(stanza, stanza.contains("urn:elvavo:resource"));
		assertTrue(stanza, stanza.contains("itunes"));
		assertTrue(stanza, stanza.contains("Midnight Ferry"));
	}
}
