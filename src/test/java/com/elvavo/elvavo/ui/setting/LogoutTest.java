/*
 * Signs a connected user into the main activity, opens settings, taps logout, accepts the confirm
 * dialog and waits for the activity to finish. The platform must then hold the placeholder push
 * token for the user and the local current user must be gone. The next activity started must be
 * the launch splash, with flags that start a new task and clear the old one.
 */
package com.elvavo.elvavo.ui.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.launch.LaunchSplashActivity;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging out from the settings: the platform gets the placeholder push token, the user's data is wiped and the launch screen comes back in a new task. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void logoutWipesTheUserAndReturnsToLaunch() throws Exception {
		State.User me = MainTestSupport.signUpAndConnect("+85291230121");
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		main.openMenuItem(MainActivity.ElvavoMenuItem.setting);
		shadowOf(Looper.getMainLooper()).idle();

		main.getContentFragment().getView().findViewById(R.id.setting_logout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Waits for the activity to finish before checking the state the logout leaves behind.
		MainTestSupport.waitFor(main::isFinishing);
		assertTrue(me.pushTokens.containsValue("FAKE_PUSH_TOKEN"));
		// Either no current user or an empty one counts as wiped.
		assertTrue(ElvavoDatabase.User.getCurrentUser() == null || ElvavoDatabase.User.getCurrentUser().isEmpty());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LaunchSplashActivity.class.getName(), next.getComponent().getClassName());
		// the launch screen starts a new task that replaces the logged-out user's screens
		int clearing = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// Masking keeps only the two flags of interest, so other flags on the intent do not matter
		// while both of these must be set.
		assertEquals(clearing, next.getFlags() & clearing);
	}
}
