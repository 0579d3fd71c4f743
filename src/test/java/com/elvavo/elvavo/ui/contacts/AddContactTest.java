/*
 * Checks that the add button on a profile sends a contact request. The test signs up and connects
 * one user, makes a second user on the platform, and builds a social contact for that user the way
 * the friends list would. It then shows UserInfoFragment for that contact inside MainActivity. The
 * add button must be visible; tapping it must leave a pending "subscribe" ask for the peer in the
 * user's platform roster and hide the button.
 */
package com.elvavo.elvavo.ui.contacts;

import android.os.Looper;
import android.view.View;

import com.elvavo.database.DBSocialContact;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Adding a friend from their profile: the platform's roster holds the request to the user, and the add button goes. */
@RunWith(RobolectricTestRunner.class)
public class AddContactTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void addButtonAsksTheUserToBeAContact() throws Exception {
		State.User me = MainTestSupport.signUpAndConnect("+85291230131");
		State.User peer = MainTestSupport.otherUser("+85291230132");
		String peerJid = PlatformServer.state().bareJid(peer);

		// what the friends list opens for a friend who is not a contact yet
		DBSocialContact friend = ManagedObjectFactory.newSocialContact();
		friend.setJid(peerJid);
		friend.setName("Peer");
		friend.setSocialId("1001");
		UserInfoFragment profile = new UserInfoFragment();
		profile.setSocialContact(friend);
		profile.setContactType(ContactType.SOCIAL);
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		main.showFragment(profile, true);
		// Idling the main looper commits the fragment transaction, so that the profile's view
		// exists.
		shadowOf(Looper.getMainLooper()).idle();

		// The button is looked up from the window's root view, not from the fragment's own view.
		View add = profile.getView().getRootView().findViewById(R.id.btn_add);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();

		// me.roster is the platform's state for the user; an ask of "subscribe" is the pending
		// request that the button sent.
		MainTestSupport.waitFor(() -> me.roster.containsKey(peerJid) && "subscribe".equals(me.roster.get(peerJid).ask));
		assertEquals(View.GONE, add.getVisibility());
	}
}
