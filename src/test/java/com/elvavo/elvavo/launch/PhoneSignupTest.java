package com.elvavo.elvavo.launch;

import android.Manifest;

import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.OnboardStartSupport;
import com.m800.sdk.common.M800ManagementImpl;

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

/** Phone signup: carrier settings for the typed company, the SMS code the stand-in sent, signup; the new user, named by the number, lands on the intro with the own PIN. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSignupTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void newUserSignsUpWithTheSmsCode() throws Exception {
		grantPermissions(Manifest.permission.READ_PHONE_STATE);
		inHongKong();
		OnboardStartSupport.launch();

		LaunchElvavoVerifyActivity verify = requestSmsCode("Alice", "91234567", "localhost");
		enterCode(verify, lastCode("+85291234567"));

		waitFor("the intro", 15000, () -> LaunchIntroForUserActivity.class.getName().equals(startedScreen()));
		assertTrue(M800ManagementImpl.getInstance().hasUserSignedUp());
		State.User user = PlatformServer.state().userByPhone("+85291234567");
		assertNotNull(user);
		assertTrue(user.verified);
		assertEquals(1, user.devices.size());
		assertEquals("85291234567@localhost", ElvavoDatabase.User.getCurrentUser());
		assertEquals(user.pin, ElvavoDatabase.User.getPin());
	}
}
