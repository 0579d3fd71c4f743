/*
 * Sends a 2048-byte picture through a one-to-one chat room and checks three things. The upload
 * must start the foreground task service with its notice. The server must store exactly those
 * bytes under the sender. The peer's queued message must name the stored file. The last part
 * builds three packet extensions on their own and checks their XML. nextStartedService polls the
 * application's started-service queue for the service's intent.
 */
package com.elvavo.chat;

import android.content.Intent;

import com.elvavo.channel.packet.extension.AddressesExtension;
import com.elvavo.channel.packet.extension.FileAllocationExtension;
import com.elvavo.channel.packet.filetransfer.FileServerType;
import com.elvavo.chat.outgoing.file.M800FileContent;
import com.elvavo.chat.outgoing.file.M800FileSource;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.notification.NormalNotificationID;
import com.elvavo.foreground.M800ForegroundTaskService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;
import platform.State;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static com.elvavo.chat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A picture sent in a chat is uploaded, under the foreground notice, to the file server the allocate IQ names, and the peer gets a message pointing at it. */
@RunWith(RobolectricTestRunner.class)
public class FileMessageTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void pictureIsUploadedAndTheMessageCarriesItsUrl() throws Exception {
		String me = ChatTestSupport.signUp("+85291230009");
		String peer = ChatTestSupport.peer("+85291230010");
		// The room is created in a new object context and saved before any content is sent through
		// it.
		ManagedObjectContext context = new ManagedObjectContext();
		ElvavoChatRoom room = ElvavoChatRoomFactory.getOneToOneChatRoom(peer, ElvavoChatType.NATIVE, context,
				ApplicationClass.getInstance().getConnection());
		context.save();
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
		byte[] bytes = new byte[2048];
		// Filling every byte with 7 gives a known payload for the byte-by-byte comparison with the
		// stored file.
		Arrays.fill(bytes, (byte) 7);
		Files.write(picture.toPath(), bytes);

		// what MediaPanelPresenterImpl.sendImageFile sends for a picture from the gallery
		room.sendContent(new M800FileContent.Builder().setSource(new M800FileSource(picture)).setMimeType("image/jpeg")
				.setText("the beach").build());

		// the upload runs as a foreground task: its notice is shown while the file goes up
		Intent task = nextStartedService(M800ForegroundTaskService.class);
		assertEquals(M800ForegroundTaskService.ACTION_SET_TASK, task.getAction());
		// The service is built from the captured intent and given one start command, so its
		// foreground notice can be read from the shadow.
		M800ForegroundTaskService service = Robolectric.buildService(M800ForegroundTaskService.class, task).create().startCommand(0, 1).get();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertEquals(NormalNotificationID.FOREGROUND_TASK_ID.ID, shadowOf(service).getLastForegroundNotificationId());

		waitFor(() -> !PlatformServer.state().offline.getOrDefault(peer, new ArrayList<>()).isEmpty());
		// Exactly one file must be stored, so the single value taken next is the upload.
		assertEquals(1, PlatformServer.state().files.size());
		State.StoredFile stored = PlatformServer.state().files.values().iterator().next();
		assertTrue(Arrays.equals(bytes, stored.data));
		// The owner must be the sender's bare JID, as returned by signUp.
		assertEquals(me, stored.owner);
		String stanza = PlatformServer.state().offline.get(peer).get(0).stanza;
		assertTrue(stanza, stanza.contains("urn:elvavo:filesharing"));
		// The message must refer to the file by the id the server gave it.
		assertTrue(stanza, stanza.contains(stored.id));

		// the file element the older chat room path sends is well-formed
		MessageElementFactory.EmbeddedFile file = new MessageElementFactory.EmbeddedFile();
		file.url = "http://127.0.0.1/f";
		assertTrue(file.toXML(), file.toXML().startsWith("<file ") && file.toXML().endsWith("</x></file>"));
		// the allocation the upload was given writes its url inside the allocate element
		FileAllocationExtension allocation = new FileAllocationExtension();
		allocation.setServerType(FileServerType.mfs);
		allocation.setUrl("http://127.0.0.1/up");
		// The server type must render as the quoted value mfs, with the url element just before
		// the closing allocate tag.
		assertTrue(allocation.toXML().toString(), allocation.toXML().toString().contains("'mfs'><url>http://127.0.0.1/up</url></allocate>"));
		// an allocate request for a 1:1 chat names the peer by its jid
		AddressesExtension addresses = new AddressesExtension();
		addresses.addAddress(peer, AddressesExtension.Type.to);
		// The peer's jid goes in a to address, rendered with single-quoted attributes.
		assertTrue(addresses.toXML().toString(), addresses.toXML().toString().contains("<address jid='" + peer + "' type='to'/>"));
	}

	/**
	 * Waits until a started service of the given class turns up. Each poll takes the next intent
	 * off Robolectric's queue, so intents for other services are used up and skipped.
	 */
	private static Intent nextStartedService(Class<?> service) {
		// A one-element array lets the lambda hand the matching intent out.
		Intent[] started = new Intent[1];
		waitFor(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			// Services are matched by their component's class name.
			if (next != null && service.getName().equals(next.getComponent().getClassName())) {
				started[0] = next;
			}
			return started[0] != null;
		});
		return started[0];
	}
}
