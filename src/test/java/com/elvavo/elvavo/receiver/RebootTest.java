/*
 * Signs up and connects, then saves a 1:1 room with another server user. It sends
 * ACTION_BOOT_COMPLETED, checks that ElvavoService was asked to start, and runs that service by
 * hand. Finally it checks that the stored current user and the saved room are both still there.
 */
package com.elvavo.elvavo.receiver;

import android.content.Intent;
import android.os.Looper;

import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.service.ElvavoService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** After a reboot the boot broadcast starts the app's service: the user stays signed in and the chats stay. */
@RunWith(RobolectricTestRunner.class)
public class RebootTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void bootKeepsTheUserAndTheChats() throws Exception {
		MainTestSupport.signUpAndConnect("+85291230181");
		State.User peer = MainTestSupport.otherUser("+85291230182");
		// The room is saved to the database through the helper, as the chat list keeps it.
		ElvavoChatRoom room = MainTestSupport.oneToOneRoom(PlatformServer.state().bareJid(peer));
		String user = ElvavoDatabase.User.getCurrentUser();
		// A non-empty user makes the later equality check meaningful, since an empty value could
		// match a wiped store.
		assertFalse(user.isEmpty());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the main looper so the boot receiver handles the broadcast before the started
		// service is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ElvavoService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the start request, so the service is created and given a start
		// command here.
		Robolectric.buildService(ElvavoService.class, started).create().startCommand(0, 1);

		assertEquals(user, ElvavoDatabase.User.getCurrentUser());
		// The room is looked up by its database id in a fresh context, so it is read back from
		// storage and not from the context that saved it.
		assertNotNull(ElvavoChatRoomFactory.findChatRoom(room.getDbRoom().getRoomId(), new ManagedObjectContext(),
				ApplicationClass.getInstance().getConnection()));
	}
}
