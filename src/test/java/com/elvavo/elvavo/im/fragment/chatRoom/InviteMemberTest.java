/*
 * Invites a roster contact into an existing group through the info screen's add button and checks
 * that the platform's group gains that contact. Unlike the other group tests, the user is signed
 * up without connecting, a roster entry for a contact with a profile name is put on the platform,
 * and only then the connection is opened. After the add button, the invite fragment's list is
 * searched by that name; row lays the list out and returns the adapter position of the matching
 * row, which the click then uses.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.os.Looper;
import android.widget.ListView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.fragment.chatContacts.ChatContactsAdapter;
import com.elvavo.elvavo.im.fragment.chatContacts.InviteMemberFragment;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.m800.sdk.common.M800ManagementImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The info screen's add button opens the invite list of the user's contacts; a ticked contact joins the platform's group. */
@RunWith(RobolectricTestRunner.class)
public class InviteMemberTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void tickedContactJoinsTheGroup() throws Exception {
		State.User alice = MainTestSupport.otherUser("+85291230162");
		alice.profile.put("com.elvavo.user.profile.name", "Alice Friend");
		String member = PlatformServer.state().bareJid(MainTestSupport.otherUser("+85291230163"));
		State.User me = MainTestSupport.signUp("+85291230161");
		State.RosterItem item = new State.RosterItem();
		item.jid = PlatformServer.state().bareJid(alice);
		item.phone = "+85291230162";
		me.roster.put(item.jid, item);
		// The roster entry and profile name are on the platform before this connect, and the group
		// is created only after both the SDK and the application report a connection.
		M800ManagementImpl.getInstance().connect();
		MainTestSupport.waitFor(() -> M800ManagementImpl.getInstance().isConnected() && ApplicationClass.getInstance().getConnection() != null);
		State.Group group = GroupInfoTestSupport.createGroup(member);
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		ChatRoomInfoFragment info = GroupInfoTestSupport.openInfo(main, group.id);

		info.getView().findViewById(R.id.add_participants).performClick();
		// The add button's fragment change is posted; idling the looper runs it before the content
		// fragment is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getContentFragment() instanceof InviteMemberFragment);
		InviteMemberFragment invite = (InviteMemberFragment) main.getContentFragment();
		ListView list = (ListView) invite.getView().findViewById(R.id.contacts_listview);
		// The contact's row appears only once the list has loaded, so the search is polled.
		MainTestSupport.waitFor(() -> row(list, "Alice Friend") >= 0);
		int position = row(list, "Alice Friend");
		// The clicked view is the row's child, found by subtracting the first visible position
		// from the adapter position. Example: adapter position 5 with first visible position 3 is
		// child 2.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		// Idling lets the tick settle before the start button sends the invitation.
		shadowOf(Looper.getMainLooper()).idle();
		invite.getView().findViewById(R.id.start_button).performClick();
		// Success is the contact's bare jid appearing among the platform group's members.
		MainTestSupport.waitFor(() -> group.members.containsKey(item.jid));
	}

	/** The position of the list row showing the name, or -1. */
	private static int row(ListView list, String name) {
		// Measuring and laying out at 1080 by 1920 builds the child rows the loop reads, so rows
		// can be found without the list ever being drawn.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			// Rows are matched through the view holder kept in each child's tag and its name text;
			// children with any other tag are skipped.
			if (tag instanceof ChatContactsAdapter.ChatContactsAdapterViewHolder
					&& name.equals(((ChatContactsAdapter.ChatContactsAdapterViewHolder) tag).nameText.getText().toString())) {
				// Turns the child index back into an adapter position.
				return list.getFirstVisiblePosition() + i;
			}
		}
		return -1;
	}
}
