/*
 * Checks two refusals on the login screen for a verified user created directly in the platform
 * state. With only the username filled in, the login click shows the error hint locally. With a
 * password one character off, the hint is hidden and the request reaches the host, whose refusal
 * appears as a dialog. The test then confirms that nothing was started, the SDK reports no
 * signed-up user and the server registered no device for the user.
 */
package com.elvavo.elvavo.launch;

import android.view.View;
import android.widget.EditText;

import com.elvavo.elvavo.OnboardStartSupport;
import com.elvavo.elvavo.R;
import com.m800.sdk.common.M800ManagementImpl;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import platform.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

import static com.elvavo.elvavo.launch.OnboardTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Login refusals: empty fields show the hint; a wrong password is refused by the signup host and shown. */
@RunWith(RobolectricTestRunner.class)
public class LoginRefusedTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
		grantPermissions();
		OnboardStartSupport.launch();
		// Marking the user verified leaves the wrong password as the only reason the host can
		// refuse the login below.
		State.User user = PlatformServer.state().createUser("PHONE_NUMBER", "+85291230001", "HK");
		user.verified = true;

		LaunchElvavoLoginActivity login = Robolectric.buildActivity(LaunchElvavoLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_username)).setText("85291230001");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.tv_error_hint).getVisibility());

		((EditText) login.findViewById(R.id.et_password)).setText(user.password + "x");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(View.GONE, login.findViewById(R.id.tv_error_hint).getVisibility());
		// Excluding the PLEASE_WAIT text keeps the progress dialog from being taken for the
		// refusal.
		waitFor("the refusal", 15000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !dialogTexts().isEmpty() && !dialogTexts().contains(login.getString(R.string.PLEASE_WAIT)));
		assertNull(startedScreen());
		assertFalse(M800ManagementImpl.getInstance().hasUserSignedUp());
		assertTrue(user.devices.isEmpty());
	}
}
