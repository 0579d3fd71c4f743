package com.elvavo.elvavo.ui.contacts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reporting a contact's number from the profile: the platform records the report of the user behind it, and the app says it was sent. */
@RunWith(RobolectricTestRunner.class)
public class ReportUserTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void reportedNumberReportsItsUser() throws Exception {
		State.User me = MainTestSupport.signUpAndConnect("+85291230111");
		State.User peer = MainTestSupport.otherUser("+85291230112");
		String peerJid = PlatformServer.state().bareJid(peer);

		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Fragment fragment = new Fragment();
		activity.getSupportFragmentManager().beginTransaction().add(fragment, "profile").commitNow();

		// what the profile screen passes: the contact's number and its user
		UserPhoneNumberAdapter.Info info = new UserPhoneNumberAdapter.Info();
		info.phoneNumber = peer.phone;
		info.displayNumber = peer.phone;
		info.userId = peerJid;
		new ReportUserHelper(fragment, ApplicationClass.getInstance().getConnection())
				.reportUsers(Collections.singletonList(info), "Peer");
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		MainTestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() != confirm);
		assertTrue(me.reported.contains(peerJid));
		AlertDialog submitted = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.report_submitted),
				shadowOf(submitted).getMessage().toString());
	}
}
