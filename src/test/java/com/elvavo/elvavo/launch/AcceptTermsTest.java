/*
 * Walks a new user through onboarding: with permissions granted up front, the launch opens the
 * terms screen, whose title and text are checked; agreeing opens the permission screen, and
 * continuing there requests the startup permissions. The test grants what was asked and delivers
 * the permission result itself, after which the phone signup screen must show its phone number
 * field. The platform is started before and stopped after the test.
 */
package com.elvavo.elvavo.launch;

import android.Manifest;
import android.app.Activity;

import com.elvavo.elvavo.OnboardStartSupport;
import com.elvavo.elvavo.R;

import org.robolectric.shadows.ShadowActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

import static com.elvavo.elvavo.launch.OnboardTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Reading and accepting the terms, then granting the startup permissions, leads a new user to the phone signup. */
@RunWith(RobolectricTestRunner.class)
public class AcceptTermsTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void readingAgreeingAndGrantingOpensThePhoneSignup() throws Exception {
		grantPermissions();
		Activity terms = OnboardStartSupport.launch();
		// The launch must land on the terms screen, not on any later step.
		assertEquals(LearnMoreActivity.class, terms.getClass());
		assertEquals("Terms and conditions", ((LearnMoreActivity) terms).getSupportActionBar().getTitle().toString());
		// The terms text must be among the texts visible in the window, not merely present in the
		// layout.
		assertTrue(OnboardStartSupport.visibleTexts(terms.getWindow().getDecorView()).contains(terms.getString(R.string.terms_and_conditions_text)));

		terms.findViewById(R.id.tv_agree).performClick();
		LaunchElvavoPermissionActivity permissions = startNext(LaunchElvavoPermissionActivity.class);
		permissions.findViewById(R.id.tv_continue).performClick();

		// the system asks for the startup permissions and the user allows them
		ShadowActivity.PermissionsRequest asked = shadowOf(permissions).getLastRequestedPermission();
		// The request must use code 1203 and include READ_CONTACTS.
		assertEquals(1203, asked.requestCode);
		assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
		grantPermissions(asked.requestedPermissions);
		// The result array is all zeros, and zero is PERMISSION_GRANTED, so every requested
		// permission is reported as granted.
		permissions.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);

		LaunchElvavoSignupActivity signup = startNext(LaunchElvavoSignupActivity.class);
		// isShown requires the field and its parents to be visible and attached, so a hidden
		// signup form would fail here.
		assertTrue(signup.findViewById(R.id.et_phone_number).isShown());
	}
}
