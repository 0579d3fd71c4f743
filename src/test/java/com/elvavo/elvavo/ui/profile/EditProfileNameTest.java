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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Editing the name on the account screen: the platform's profile holds the new name and the screen shows it. */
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
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		account.contentView.findViewById(R.id.user_name_container).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_userStatus)).setText("Renamed Tester");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		MainTestSupport.waitFor(() -> "Renamed Tester".equals(me.profile.get("com.elvavo.user.profile.name")));
		MainTestSupport.waitFor(() -> "Renamed Tester".equals(
				((TextView) account.contentView.findViewById(R.id.userName2)).getText().toString()));
		assertEquals("Renamed Tester", ((TextView) account.findViewById(R.id.userName)).getText().toString());
	}
}
