package com.elvavo.elvavo.launch;

import android.Manifest;

import com.elvavo.elvavo.OnboardStartSupport;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.utils.PrefStore;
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

/** A signed-up user starting the app: the splash connects over XMPP (SSO) and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SignedUpStartTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void splashConnectsBySsoAndOpensMain() throws Exception {
		grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		inHongKong();
		OnboardStartSupport.launch();
		enterCode(requestCode(R.id.rb_sms, "Carol", "91234569", "localhost"), lastCode("+85291234569"));
		// the screen the signup leads to, so that it cannot start after the splash's main screen
		waitFor("the intro after the signup", 15000, () -> LaunchIntroForUserActivity.class.getName().equals(startedScreen()));
		nextScreen();
		State.User user = PlatformServer.state().userByPhone("+85291234569");
		// the intro of this version has been seen
		PrefStore.putInt("com.elvavo.application.lastversion", 1);

		Robolectric.buildActivity(LaunchSplashActivity.class).setup();

		waitFor("the XMPP login", 15000, () -> PlatformServer.xmpp().isOnline(user.username + "@" + user.carrier)
				&& M800ManagementImpl.getInstance().isConnected());
		waitFor("the main screen", 15000, () -> MainActivity.class.getName().equals(startedScreen()));
	}
}
