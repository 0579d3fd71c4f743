/*
 * Requests an SMS code for +85291234568 on a Hong Kong network and enters a code that differs from
 * it in the last digit. It then expects the refusal dialog with the attempts left, a resend button
 * that is enabled, no started screen, no signed-up user in the SDK and no user on the platform.
 */
package com.elvavo.elvavo.launch;

import android.Manifest;

import com.elvavo.elvavo.OnboardStartSupport;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.m800.sdk.common.M800ManagementImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

import static com.elvavo.elvavo.launch.OnboardTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A wrong verification code is refused once: the screen says so with the attempts left, offers the resend, and no user is signed up. */
@RunWith(RobolectricTestRunner.class)
public class WrongVerificationCodeTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void wrongCodeIsRefusedAndTheScreenSaysSo() throws Exception {
		grantPermissions(Manifest.permission.READ_PHONE_STATE);
		inHongKong();
		OnboardStartSupport.launch();

		LaunchElvavoVerifyActivity verify = requestCode(R.id.rb_sms, "Bob", "91234568", "localhost");
		String sent = lastCode("+85291234568");
		// Adds one to the last digit modulo 10, so it always differs from the sent digit; a sent
		// 123459 becomes 123450. The first five digits stay the same, and the code must have six
		// digits.
		String wrong = sent.substring(0, 5) + (char) ('0' + (sent.charAt(5) - '0' + 1) % 10);
		enterCode(verify, wrong);

		String refused = verify.getString(R.string.VALIDATION_ERR6_TITLE);
		waitFor("the refusal", 10000, () -> dialogTexts().contains(refused));
		// refused once: one attempt of the allowance is used
		assertTrue(dialogTexts().contains(verify.getString(R.string.VALIDATION_ERR6, ConfigUtils.getAccessCodeVerifyLimit() - 1)));
		assertTrue(verify.findViewById(R.id.tv_resend).isEnabled());
		assertNull(startedScreen());
		assertFalse(M800ManagementImpl.getInstance().hasUserSignedUp());
		// A refused code must not create the user record on the platform.
		assertNull(PlatformServer.state().userByPhone("+85291234568"));
	}
}
