/*
 * Signs a user up by SMS, then makes the server reject the stored SSO token and drops each of the
 * user's XMPP sessions. The next splash start therefore has to log in another way. It also records
 * version 1 as seen while the installed package reports version 2. The splash is then expected to
 * get the user online and open the intro again.
 */
package com.elvavo.elvavo.launch;

import android.Manifest;
import android.content.pm.PackageInfo;

import com.elvavo.elvavo.OnboardStartSupport;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.PrefStore;
import com.m800.sdk.common.M800ManagementImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

/** A signed-up user whose SSO token the server no longer takes logs in by DIGEST-MD5; after an update the splash shows the intro. */
@RunWith(RobolectricTestRunner.class)
public class SignedUpDigestStartTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void splashFallsBackToDigestAndShowsTheIntroAfterAnUpdate() throws Exception {
		grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		inHongKong();
		OnboardStartSupport.launch();
		enterCode(requestCode(R.id.rb_sms, "Dave", "91234570", "localhost"), lastCode("+85291234570"));
		waitFor("the intro after the signup", 15000, () -> LaunchIntroForUserActivity.class.getName().equals(startedScreen()));
		// Clears the record of started screens; otherwise startedScreen would still report the
		// signup's intro and the last wait would pass without the splash doing anything.
		nextScreen();
		State.User user = PlatformServer.state().userByPhone("+85291234570");
		String jid = user.username + "@" + user.carrier;
		// Any value other than the token the app holds makes the server refuse the SSO login.
		user.ssoToken = "expired";
		for (String device : user.devices.keySet()) {
			// Each session is the user's address plus a device resource, so disconnecting all of
			// them forces a fresh login from the splash.
			PlatformServer.xmpp().disconnect(jid + "/" + device);
		}
		// version 1 was seen, version 2 is installed
		PrefStore.putInt("com.elvavo.application.lastversion", 1);
		// The mutable package info lets the installed version code be raised in place, so the app
		// sees 2 while 1 is stored as seen.
		PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		installed.versionCode = 2;

		Robolectric.buildActivity(LaunchSplashActivity.class).setup();

		// Requires both sides to show the login: the platform sees the address online and the SDK
		// reports itself connected.
		waitFor("the XMPP login", 20000, () -> PlatformServer.xmpp().isOnline(jid) && M800ManagementImpl.getInstance().isConnected());
		waitFor("the intro", 15000, () -> LaunchIntroForUserActivity.class.getName().equals(startedScreen()));
	}
}
