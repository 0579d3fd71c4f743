/*
 * Logs in with a username and a password for a verified user created directly in the platform
 * state. It expects the intro to start, the SDK to report a signed-up user and the server to hold
 * exactly one device for that user.
 */
package com.elvavo.elvavo.launch;

import android.widget.EditText;

import com.elvavo.elvavo.OnboardStartSupport;
import com.elvavo.elvavo.R;
import com.m800.sdk.common.M800ManagementImpl;

import org.robolectric.Robolectric;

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

/** Login with a username (the phone number) and password, the alternate signup mode. */
@RunWith(RobolectricTestRunner.class)
public class UsernameLoginTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void knownUserLogsInWithThePassword() throws Exception {
		grantPermissions();
		OnboardStartSupport.launch();
		// The password is generated by the platform and read back below, so the test never
		// hard-codes it.
		State.User user = PlatformServer.state().createUser("PHONE_NUMBER", "+85291230000", "HK");
		user.verified = true;

		LaunchElvavoLoginActivity login = Robolectric.buildActivity(LaunchElvavoLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_username)).setText("85291230000");
		((EditText) login.findViewById(R.id.et_password)).setText(user.password);
		// The username is the number's digits without the plus, matching how the platform stored
		// +85291230000.
		login.findViewById(R.id.btn_login).performClick();

		waitFor("the intro", 15000, () -> LaunchIntroForUserActivity.class.getName().equals(startedScreen()));
		assertTrue(M800ManagementImpl.getInstance().hasUserSignedUp());
		// Exactly one device shows that this login registered the device once.
		assertEquals(1, user.devices.size());
	}
}
