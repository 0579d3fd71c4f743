/*
 * Opens the terms-and-policy activity with the "fragment" extra set to "Terms" and then to
 * "Policy". For each it checks the action bar title and the type of fragment in content_frame. It
 * then builds a terms activity and recreates it as a rotation would. It checks that the frame
 * holds a single child that is still the terms fragment, so a restored fragment and a newly added
 * one are not both present.
 */
package com.elvavo.elvavo.launch;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.elvavo.elvavo.OnboardStartSupport;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.ui.setting.SettingPrivacyPolicyFragment;
import com.elvavo.elvavo.ui.setting.SettingTermsAndConditionsFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

import static com.elvavo.elvavo.launch.OnboardTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Reading the terms and the privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class TermsAndPolicyTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void termsAndPolicyOpenTheirPages() throws Exception {
		grantPermissions();
		OnboardStartSupport.launch();

		TermsAndPolicyBrowserFragmentActivity terms = open("Terms");
		assertEquals(terms.getString(R.string.ss_terms_and_conditions), terms.getSupportActionBar().getTitle().toString());
		assertTrue(content(terms) instanceof SettingTermsAndConditionsFragment);

		TermsAndPolicyBrowserFragmentActivity policy = open("Policy");
		assertEquals(policy.getString(R.string.ss_privacy_policy), policy.getSupportActionBar().getTitle().toString());
		assertTrue(content(policy) instanceof SettingPrivacyPolicyFragment);
		// isVisible holds only when the fragment is added, its view is attached and shown, and it
		// is not hidden.
		assertTrue(content(policy).isVisible());

		// turning the device keeps one page on the screen, not the restored one and a new one stacked
		ActivityController<TermsAndPolicyBrowserFragmentActivity> turned = Robolectric.buildActivity(TermsAndPolicyBrowserFragmentActivity.class,
				new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TermsAndPolicyBrowserFragmentActivity.class).putExtra("fragment", "Terms")).setup();
		// recreate passes saved state into the new instance, whose fragment manager already
		// restores the terms fragment before onCreate can add another.
		turned.recreate();
		// Two children here would mean a second fragment was added on top of the restored one.
		assertEquals(1, ((ViewGroup) turned.get().findViewById(R.id.content_frame)).getChildCount());
		assertTrue(content(turned.get()) instanceof SettingTermsAndConditionsFragment);
	}

	/**
	 * setup runs create, start and resume, so the activity's fragment transaction has been applied
	 * before the caller inspects content_frame.
	 */
	private static TermsAndPolicyBrowserFragmentActivity open(String page) {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TermsAndPolicyBrowserFragmentActivity.class).putExtra("fragment", page);
		return Robolectric.buildActivity(TermsAndPolicyBrowserFragmentActivity.class, intent).setup().get();
	}

	/**
	 * The fragment now in content_frame, or null if none was added.
	 */
	private static Fragment content(TermsAndPolicyBrowserFragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}
}
