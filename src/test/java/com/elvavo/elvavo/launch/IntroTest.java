/*
 * Checks the intro screen shown after the first launch. It has one ViewPager page per tutorial
 * title, it stores the last-seen version as 1, and its continue button opens the main screen and
 * finishes the intro.
 */
package com.elvavo.elvavo.launch;

import android.support.v4.view.ViewPager;

import com.elvavo.elvavo.OnboardStartSupport;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.utils.PrefStore;

import org.robolectric.Robolectric;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

import static com.elvavo.elvavo.launch.OnboardTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The intro after the first run: its pages, the version it records, and continue to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void introShowsTheTutorialAndContinuesToMain() throws Exception {
		grantPermissions();
		OnboardStartSupport.launch();
		// Drains the screens started by the launch, so that startedScreen below reports only what
		// the intro itself starts.
		nextScreen();

		LaunchIntroForUserActivity intro = Robolectric.buildActivity(LaunchIntroForUserActivity.class).setup().get();
		ViewPager pages = intro.findViewById(R.id.viewpager);
		assertEquals(intro.getResources().getStringArray(R.array.tutorial_titles).length, pages.getAdapter().getCount());
		// Setting up the intro is what writes this key; the default 0 passed here would show that
		// nothing was stored.
		assertEquals(1, PrefStore.getInt("com.elvavo.application.lastversion", 0));

		intro.findViewById(R.id.tv_continue).performClick();
		assertEquals(MainActivity.class.getName(), startedScreen());
		assertTrue(intro.isFinishing());
	}
}
