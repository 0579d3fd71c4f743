/*
 * Launches the app as StartApp does, following each started activity to the last one, and checks
 * that without a signed-up user the launch ends on LearnMoreActivity with a visible, non-empty
 * agree text.
 */
package com.elvavo.elvavo;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.elvavo.elvavo.launch.LearnMoreActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start job: the app started as StartApp starts it shows a new user the terms to agree to. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void newUserIsShownTheTermsWithTheAgreeButton() throws Exception {
		// Nobody is signed up before this call.
		Activity screen = StartApp.launch();

		assertEquals(LearnMoreActivity.class, screen.getClass());
		View agree = screen.findViewById(R.id.tv_agree);
		assertTrue(agree.isShown());
		// The cast assumes tv_agree is a TextView.
		assertTrue(((TextView) agree).getText().length() > 0);
	}
}
