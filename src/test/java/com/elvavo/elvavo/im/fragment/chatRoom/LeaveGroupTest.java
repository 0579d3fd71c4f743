/*
 * Leaves a group through the info screen's leave button and its confirmation dialog, then checks
 * both sides: the app shows the chats list and no longer has a room for the group, and the
 * platform's group still has the friend but not the user. The membership checks run only after the
 * polled switch to the chats list.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.ui.chatlist.ChatsListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Leaving a group from its info screen: the platform drops the user from the group, the app drops the room and goes back to the chats. */
@RunWith(RobolectricTestRunner.class)
public class LeaveGroupTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void leavingDropsTheUserAndReturnsToTheChats() throws Exception {
		State.User me = MainTestSupport.signUpAndConnect("+85291230103");
		String friend = PlatformServer.state().bareJid(MainTestSupport.otherUser("+85291230104"));
		State.Group group = GroupInfoTestSupport.createGroup(friend);
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		ChatRoomInfoFragment info = GroupInfoTestSupport.openInfo(main, group.id);

		info.getView().findViewById(R.id.btn_leave_delete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The positive button confirms the leave; the dialog's other button is not exercised here.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		MainTestSupport.waitFor(() -> main.getContentFragment() instanceof ChatsListFragment);
		// Only the user leaves: the group on the platform keeps its other member.
		assertTrue(group.members.containsKey(friend));
		assertTrue(!group.members.containsKey(PlatformServer.state().bareJid(me)));
		// GroupInfoTestSupport.room gives null once the app holds no room for this id.
		assertNull(GroupInfoTestSupport.room(group.id));
	}
}
