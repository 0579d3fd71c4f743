package com.elvavo.elvavo.ui.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Editing the name on the account screen: the platform's profile holds the new name and the screen shows it; a name saved just before the screen is left still arrives without a crash. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileNameTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void newNameReachesThePlatformProfile() throws Exception {
		State.User me = MainTestSupport.signUpAndConnect("+85291230101");
		ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class).setup();
		AccountActivity account = screen.get();
		shadowOf(Looper.getMainLooper()).idle();

		account.contentView.findViewById(R.id.user_name_container).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_userStatus)).setText("Renamed Tester");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		MainTestSupport.waitFor(() -> "Renamed Tester".equals(me.profile.get("com.elvavo.user.profile.name")));
		MainTestSupport.waitFor(() -> "Renamed Tester".equals(
				((TextView) account.contentView.findViewById(R.id.userName2)).getText().toString()));
		assertEquals("Renamed Tester", ((TextView) account.findViewById(R.id.userName)).getText().toString());

		// a name saved and the screen left before the platform answers: the late answer crashes nothing
		account.contentView.findViewById(R.id.user_name_container).performClick();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_userStatus)).setText("Left Tester");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// just the tap runs (it hides the name row while the request is out), then the screen closes
		while (account.contentView.findViewById(R.id.userName2).getVisibility() != View.GONE) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		screen.pause().stop().destroy();
		MainTestSupport.waitFor(() -> "Left Tester".equals(ElvavoDatabase.UserProfile.getProfile().getName()));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Left Tester", me.profile.get("com.elvavo.user.profile.name"));
	}
}
