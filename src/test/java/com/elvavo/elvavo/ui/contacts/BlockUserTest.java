package com.elvavo.elvavo.ui.contacts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Blocking a contact's number from the profile: the platform blocks the user behind it, and the app records the block. */
@RunWith(RobolectricTestRunner.class)
public class BlockUserTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void blockedNumberBlocksItsUser() throws Exception {
		State.User me = MainTestSupport.signUpAndConnect("+85291230041");
		State.User peer = MainTestSupport.otherUser("+85291230042");
		String peerJid = PlatformServer.state().bareJid(peer);

		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Fragment fragment = new Fragment();
		activity.getSupportFragmentManager().beginTransaction().add(fragment, "profile").commitNow();

		// what the profile screen passes: the contact's number, its user and its blocked state
		UserPhoneNumberAdapter.Info info = new UserPhoneNumberAdapter.Info();
		info.phoneNumber = peer.phone;
		info.displayNumber = peer.phone;
		info.userId = peerJid;
		new BlockUserHelper(fragment, ApplicationClass.getInstance().getConnection())
				.blockSelectedUsers(Collections.singletonList(info), "Peer");
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		MainTestSupport.waitFor(() -> ManagedObjectFactory.UserProfile.isBlockedUser(peerJid));
		assertTrue(me.blocked.contains(peerJid));
		assertFalse(me.blocked.contains(peer.phone));
	}
}
