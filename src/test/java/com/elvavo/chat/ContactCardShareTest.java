/*
 * Drives contact-card sharing through the UI. The test seeds a friend on the user's server roster
 * and opens a chat room with a second user. It taps the media panel's Contact entry and picks the
 * friend in ContactSelectionActivity. It then hands the picker's result back to MainActivity by
 * hand. The outgoing card is read from the peer's offline queue on the server, and the checks look
 * for its contact tag, the friend's name and the friend's number.
 */
package com.elvavo.chat;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.ui.TabHostTestShadow;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.ui.contacts.ContactSelectionActivity;
import com.m800.sdk.common.M800ManagementImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import platform.PlatformServer;
import platform.State;

import java.util.ArrayList;

import static com.elvavo.chat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a contact card: the contact picked in the chat room's contact picker goes to the peer as a contact message. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = {TabHostTestShadow.class, TabHostTestShadow.TabSpecShadow.class})
public class ContactCardShareTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void contactCardPickedFromTheContactsIsShared() throws Exception {
		// a friend on the user's roster
		State.User friend = MainTestSupport.otherUser("+85291230072");
		// The picker lists this profile name and the card carries it, so both the row lookup and
		// the stanza check key on Sync Friend.
		friend.profile.put("com.elvavo.user.profile.name", "Sync Friend");
		String peer = PlatformServer.state().bareJid(MainTestSupport.otherUser("+85291230016"));
		State.User me = MainTestSupport.signUp("+85291230015");
		State.RosterItem rosterItem = new State.RosterItem();
		rosterItem.jid = PlatformServer.state().bareJid(friend);
		rosterItem.phone = "+85291230072";
		// The roster entry is placed on the server before connecting, so it is there when the
		// session starts.
		me.roster.put(rosterItem.jid, rosterItem);
		M800ManagementImpl.getInstance().connect();
		// Both conditions are polled because either one may become true first.
		MainTestSupport.waitFor(() -> M800ManagementImpl.getInstance().isConnected() && ApplicationClass.getInstance().getConnection() != null);
		MainActivity main = MainTestSupport.openChatRoom(peer);
		MainTestSupport.waitFor(() -> main.findViewById(R.id.sent_image_menu) != null);

		main.findViewById(R.id.sent_image_menu).performClick();
		MainTestSupport.waitFor(() -> MainTestSupport.shownText(main.findViewById(R.id.media_panel_container), "Contact") != null);
		View item = MainTestSupport.shownText(main.findViewById(R.id.media_panel_container), "Contact");
		// The Contact label sits inside a grid item, so walking up the parents finds the
		// GridView's direct child that performItemClick needs.
		while (!(item.getParent() instanceof GridView)) {
			item = (View) item.getParent();
		}
		GridView grid = (GridView) item.getParent();
		// The item's position comes from its index among the grid's children, and the id passed is
		// 0.
		grid.performItemClick(item, grid.indexOfChild(item), 0);
		// The picker is started for a result, so its intent is taken from the shadow and the
		// activity is built by hand next.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;

		ContactSelectionActivity picker = Robolectric.buildActivity(ContactSelectionActivity.class, pick).setup().get();
		MainTestSupport.waitFor(() -> MainTestSupport.shownRow((ViewGroup) picker.findViewById(R.id.rv_contacts_list), "Sync Friend") != null);
		MainTestSupport.shownRow((ViewGroup) picker.findViewById(R.id.rv_contacts_list), "Sync Friend").performClick();
		// Tapping a row must finish the picker at once, which leaves a result code and intent on
		// its shadow.
		assertTrue(picker.isFinishing());
		// The picker was built on its own, so its result is passed to MainActivity by hand,
		// matched on the original pick intent.
		shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		waitFor(() -> !PlatformServer.state().offline.getOrDefault(peer, new ArrayList<>()).isEmpty());
		// The first stanza queued for the peer must be the card. Its name is form-encoded with a
		// plus for the space, and its number has no plus sign.
		String stanza = PlatformServer.state().offline.get(peer).get(0).stanza;
		assertTrue(stanza, stanza.contains("<tags xmlns=\"urn:elvavo\">contact</tags>"));
		assertTrue(stanza, stanza.contains("name=Sync+Friend"));
		assertTrue(stanza, stanza.contains("85291230072"));
	}
}
