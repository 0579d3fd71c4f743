/*
 * Drives the group info screen against the platform server: the signed-up user creates a group
 * with one other user, opens its info screen, makes that member admin through the row's menu and
 * then removes them. Each step is checked on the platform's State.Group, which changes only as
 * requests arrive, so the test polls with waitFor instead of asserting at once. memberMenu clicks
 * the member's row and returns the dialog it opens, and tap clicks a button in that dialog after
 * asserting it is shown. The platform is started before each test and stopped after it.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.app.Dialog;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.elvavo.chat.room.ElvavoChatMemberRole;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;

/** The group admin's member menu on the info screen: making a member admin and removing one reach the platform's group. */
@RunWith(RobolectricTestRunner.class)
public class GroupMemberAdminTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void adminPromotesThenRemovesAMember() throws Exception {
		MainTestSupport.signUpAndConnect("+85291230105");
		String friend = PlatformServer.state().bareJid(MainTestSupport.otherUser("+85291230106"));
		State.Group group = GroupInfoTestSupport.createGroup(friend);
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		ChatRoomInfoFragment info = GroupInfoTestSupport.openInfo(main, group.id);

		tap(memberMenu(info, friend), R.id.btn_make_admin);
		// Polls the platform's stored role for the friend until it reads "1"; the menu is only
		// reopened after the app side has also caught up, below.
		MainTestSupport.waitFor(() -> "1".equals(group.members.get(friend).role));
		// the row leaves its pending state once the app has the new role
		MainTestSupport.waitFor(() -> {
			// The members list has a header, so its adapter is a HeaderViewListAdapter; the
			// fragment's own ChatRoomInfoAdapter is the wrapped one, and it holds the member rows
			// and their pending actions.
			ChatRoomInfoAdapter rows = (ChatRoomInfoAdapter) ((HeaderViewListAdapter) ((ListView) info.getView()
					.findViewById(R.id.lv_members)).getAdapter()).getWrappedAdapter();
			for (ChatRoomInfoFragment.MemberInfo m : rows.getMembers()) {
				if (friend.equals(m.jid)) {
					// A null action means the row has no request in progress; waiting for it keeps
					// the second menu from opening on a row still busy with the promotion.
					return m.role == ElvavoChatMemberRole.Admin && rows.getAction(m) == null;
				}
			}
			return false;
		});

		tap(memberMenu(info, friend), R.id.btn_remove);
		MainTestSupport.waitFor(() -> !group.members.containsKey(friend));
		// After the removal one member is left, so the group held exactly the user and the friend
		// before it.
		assertEquals(1, group.members.size());
	}

	/** Clicks a button the menu shows. */
	private static void tap(Dialog menu, int id) {
		// Asserting visibility first makes the test fail if the menu hides this button for the
		// member, instead of silently clicking a hidden view.
		assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
		menu.findViewById(id).performClick();
	}

	/** Clicks the member's row (below the header) and returns the member menu it opens. */
	private static Dialog memberMenu(ChatRoomInfoFragment info, String jid) {
		ListView list = (ListView) info.getView().findViewById(R.id.lv_members);
		// Starts after the header rows, which hold no member; getItem on the list's adapter takes
		// the same positions as performItemClick. Example: with one header, the first member is at
		// position 1.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof ChatRoomInfoFragment.MemberInfo && jid.equals(((ChatRoomInfoFragment.MemberInfo) item).jid)) {
				list.performItemClick(null, i, i);
				// The row click shows the member menu as a dialog, and Robolectric reports the
				// most recently shown dialog.
				return ShadowDialog.getLatestDialog();
			}
		}
		// Reached only when no row in the list carries this jid.
		throw new AssertionError("no row for " + jid);
	}
}
