package com.elvavo.elvavo.ui.contacts;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.m800.sdk.common.M800ManagementImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Removing a contact from their profile's extra controls: the platform's roster no longer subscribes the user to the contact. */
@RunWith(RobolectricTestRunner.class)
public class RemoveContactTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void removeEndsTheSubscriptionToTheContact() throws Exception {
		State.User me = MainTestSupport.signUp("+85291230141");
		State.User peer = MainTestSupport.otherUser("+85291230142");
		String myJid = PlatformServer.state().bareJid(me);
		String peerJid = PlatformServer.state().bareJid(peer);
		// the two are contacts of each other on the platform, the peer is not in the phone book
		State.RosterItem mine = new State.RosterItem();
		mine.jid = peerJid;
		me.roster.put(peerJid, mine);
		State.RosterItem theirs = new State.RosterItem();
		theirs.jid = myJid;
		peer.roster.put(myJid, theirs);
		M800ManagementImpl.getInstance().connect();
		MainTestSupport.waitFor(() -> ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(peerJid) != null);

		// what the contact list opens for a contact that is not in the phone book
		UnknownUserInfoFragment profile = new UnknownUserInfoFragment();
		profile.setPhoneNumber(peerJid.substring(0, peerJid.indexOf('@')));
		profile.setDisplayName("Peer");
		profile.setJid(peerJid);
		profile.setContactType(ContactType.ELVAVO);
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		main.showFragment(profile, true);
		shadowOf(Looper.getMainLooper()).idle();

		// the profile's "more" control
		profile.getView().getRootView().findViewById(R.id.btn_more).performClick();
		AlertDialog controls = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView items = controls.getListView();
		String remove = RuntimeEnvironment.getApplication().getString(R.string.REMOVE);
		int index = -1;
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (remove.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				index = i;
			}
		}
		shadowOf(controls).clickOnItem(index);

		MainTestSupport.waitFor(() -> "from".equals(me.roster.get(peerJid).subscription));
		assertEquals("to", peer.roster.get(myJid).subscription);
	}
}
