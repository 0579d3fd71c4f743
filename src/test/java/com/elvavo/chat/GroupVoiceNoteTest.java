/*
 * Creates a group with one member, passing no settings, and waits for the callback and for the
 * room to reach the local store. It then clears the friend's offline queue and writes 1500 bytes
 * of audio into the cache directory. The file goes to AudioPanelPresenterImpl.sendAudioFile, with
 * the room looked up against the app's connection. Afterwards the file server must hold exactly
 * one file with the same bytes, and the message queued for the friend must name the filesharing
 * namespace, that file's id and the audio MIME type.
 */
package com.elvavo.chat;

import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.im.fragment.chatRoom.audio.AudioPanelPresenterImpl;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.LocationUtil;
import com.elvavo.type.ElvavoError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;
import platform.State;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static com.elvavo.chat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A voice note recorded in a group: the audio goes to the file server and the group's other member gets a message pointing at it. */
@RunWith(RobolectricTestRunner.class)
public class GroupVoiceNoteTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void voiceNoteReachesTheFileServerAndTheMember() throws Exception {
		ChatTestSupport.signUp("+85291230113");
		String friend = ChatTestSupport.peer("+85291230114");
		AtomicReference<String> created = new AtomicReference<>();
		ElvavoMUC.createChatRoom(Collections.singleton(new ElvavoChatMember(friend)), null, "Choir",
				new ElvavoChatRoom.Callback() {
					@Override
					public void complete() {
						created.set("complete");
					}

					@Override
					public void error(ElvavoError error, String message) {
						created.set("error " + error);
					}
				});
		// This waits for either callback but does not assert which one ran; the lines below assume
		// the group was made.
		waitFor(() -> created.get() != null);
		// Setup makes only one group, so the first map value is that group.
		State.Group group = PlatformServer.state().groups.values().iterator().next();
		waitFor(() -> ElvavoChatRoomFactory.findChatRoom(group.id, new ManagedObjectContext(), null) != null);
		// Making the group queued entries for the friend; removing them means the wait further
		// down is met only by the voice note's message.
		PlatformServer.state().offline.remove(friend);
		File note = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.m4a");
		// A fixed 1500-byte buffer of 3s gives known content, so the stored upload can be compared
		// byte for byte.
		byte[] audio = new byte[1500];
		Arrays.fill(audio, (byte) 3);
		Files.write(note.toPath(), audio);

		// what the audio panel hands its presenter when a recording ends
		new AudioPanelPresenterImpl(RuntimeEnvironment.getApplication(),
				ElvavoChatRoomFactory.findChatRoom(group.id, new ManagedObjectContext(), ApplicationClass.getInstance().getConnection()),
				LocationUtil.getInstance(RuntimeEnvironment.getApplication())).sendAudioFile(note);

		// The queue was removed above, so getOrDefault supplies an empty list until the new
		// message is queued.
		waitFor(() -> !PlatformServer.state().offline.getOrDefault(friend, new ArrayList<>()).isEmpty());
		assertEquals(1, PlatformServer.state().files.size());
		State.StoredFile stored = PlatformServer.state().files.values().iterator().next();
		// Arrays.equals compares contents, whereas assertEquals on two arrays would compare
		// references.
		assertTrue(Arrays.equals(audio, stored.data));
		String stanza = PlatformServer.state().offline.get(friend).get(0).stanza;
		assertTrue(stanza, stanza.contains("urn:elvavo:filesharing"));
		// The stored file's id appearing in the stanza ties the message to this upload.
		assertTrue(stanza, stanza.contains(stored.id));
		assertTrue(stanza, stanza.contains("audio/mp4a-latm"));
	}
}
