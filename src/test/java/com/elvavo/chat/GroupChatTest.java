/*
 * Drives group creation through ElvavoMUC.createChatRoom against the in-process PlatformServer,
 * which is started fresh before the test and stopped after it. The test then checks both sides.
 * The callback must report complete, and the platform state must hold exactly one group with the
 * given subject, owner, member and theme property. The app's local store must find the room by
 * that group's id, and the platform must hold an offline queue entry for the friend.
 */
package com.elvavo.chat;

import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.type.ElvavoError;
import com.elvavo.database.ManagedObjectContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;
import platform.State;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static com.elvavo.chat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Group chats: the group CreateRoomFragment asks for is made on the platform with its members, subject and theme, and shows up in the app. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void groupCreatedWithAMemberIsMadeOnThePlatformAndAppearsInTheApp() {
		String me = ChatTestSupport.signUp("+85291230007");
		String friend = ChatTestSupport.peer("+85291230008");
		// The callback may run on another thread, so the outcome goes into an AtomicReference;
		// null means no callback has run yet, and waitFor polls until complete or error sets it.
		AtomicReference<String> result = new AtomicReference<>();
		// what CreateRoomFragment.createMultipleChatStep2 hands over: the picked members, the theme, the subject
		Map<String, String> settings = new HashMap<>();
		settings.put("theme", "classic");
		ElvavoMUC.createChatRoom(Collections.singleton(new ElvavoChatMember(friend)), settings, "Climbers",
				new ElvavoChatRoom.Callback() {
					@Override
					public void complete() {
						result.set("complete");
					}

					@Override
					public void error(ElvavoError error, String message) {
						// Recording "error " plus the error lets the assertEquals below show which
						// error came back instead of only failing.
						result.set("error " + error);
					}
				});

		waitFor(() -> result.get() != null);
		assertEquals("complete", result.get());
		// Checking for exactly one group lets the next line take that group as the first value of
		// the map.
		assertEquals(1, PlatformServer.state().groups.size());
		State.Group group = PlatformServer.state().groups.values().iterator().next();
		assertEquals("Climbers", group.subject);
		// The owner must be the jid signUp returned, the user who asked for the group.
		assertEquals(me, group.owner);
		assertTrue(group.members.containsKey(friend));
		assertEquals("classic", group.properties.get("theme").value);
		// The room reaches the app's store only after the platform has made it, so this polls,
		// building a new ManagedObjectContext on each try.
		waitFor(() -> ElvavoChatRoomFactory.findChatRoom(group.id, new ManagedObjectContext(), null) != null);
		// A non-null offline entry shows the platform queued something for the friend about the
		// new group.
		assertNotNull(PlatformServer.state().offline.get(friend));
	}
}
