/*
 * Renames a group from its info screen and follows the new subject to three places: the platform's
 * State.Group, a stanza queued for the other member, and the info screen's subject view. The
 * friend's offline queue is emptied right after the group is created, so the first stanza found
 * there afterwards comes from the rename. Each check is polled, because the platform and the app
 * apply the change asynchronously.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Renaming a group on its info screen: the platform's group takes the new subject, tells the other member and the author, whose info screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class GroupSubjectTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void newSubjectReachesTheGroupAndItsMember() throws Exception {
		MainTestSupport.signUpAndConnect("+85291230101");
		String friend = PlatformServer.state().bareJid(MainTestSupport.otherUser("+85291230102"));
		State.Group group = GroupInfoTestSupport.createGroup(friend);
		// Drops what the group's creation queued for the friend; without this, get(0) below could
		// read an older stanza that has no subject.
		PlatformServer.state().offline.remove(friend);
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		ChatRoomInfoFragment info = GroupInfoTestSupport.openInfo(main, group.id);

		info.getView().findViewById(R.id.chat_room_subject).performClick();
		// Clicking the subject view shows an AlertDialog with an edit field; the latest dialog is
		// the one just opened.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.groupSettings_edit_text)).setText("Boulderers");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		MainTestSupport.waitFor(() -> "Boulderers".equals(group.subject));
		MainTestSupport.waitFor(() -> !PlatformServer.state().offline.getOrDefault(friend, new ArrayList<>()).isEmpty());
		String stanza = PlatformServer.state().offline.get(friend).get(0).stanza;
		assertTrue(stanza, stanza.contains("<subject>Boulderers</subject>"));
		// The rename leaves the membership as it was: the user and the friend.
		assertEquals(2, group.members.size());
		TextView subject = (TextView) info.getView().findViewById(R.id.chat_room_subject);
		// The info screen's view is updated separately from the platform's group, so it is polled
		// as well.
		MainTestSupport.waitFor(() -> "Boulderers".equals(subject.getText().toString()));
	}
}
