/*
 * Signs a connected user into the account screen, taps the status row and saves a new status
 * through the dialog that opens. The test then waits until the platform's stored profile holds
 * that status and the screen's status2 text shows it.
 */
package com.elvavo.elvavo.ui.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import platform.PlatformServer;
import platform.State;

import static org.robolectric.Shadows.shadowOf;

/** Editing the status on the account screen: it goes out as the user's presence, the platform's profile keeps it and the screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileStatusTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void newStatusReachesThePlatformProfile() throws Exception {
		State.User me = MainTestSupport.signUpAndConnect("+85291230161");
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// Runs the work that setup queued on the main looper so the rows are ready to tap.
		shadowOf(Looper.getMainLooper()).idle();

		account.contentView.findViewById(R.id.status_container).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_userStatus)).setText("Out fishing");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The platform's profile key is checked first; the screen text is waited for separately
		// because it changes only after the platform has answered.
		MainTestSupport.waitFor(() -> "Out fishing".equals(me.profile.get("com.elvavo.user.profile.status")));
		MainTestSupport.waitFor(() -> "Out fishing".equals(
				((TextView) account.contentView.findViewById(R.id.status2)).getText().toString()));
	}
}
