package com.elvavo.elvavo.ui.setting;

import android.os.Looper;
import android.view.View;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.ui.debug.DebugMenuFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings section: its debug row, shown only while logging is on, opens the debug menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		Log.setLogLevel(100);
		PlatformServer.stop();
	}

	@Test
	public void debugRowFollowsTheLogLevelAndOpensTheDebugMenu() throws Exception {
		MainTestSupport.signUp("+85291230081");

		MainActivity main = openSettings();
		assertEquals(View.GONE, main.getContentFragment().getView().findViewById(R.id.setting_debug).getVisibility());

		Log.setLogLevel(android.util.Log.DEBUG);
		main = openSettings();
		View debugRow = main.getContentFragment().getView().findViewById(R.id.setting_debug);
		assertEquals(View.VISIBLE, debugRow.getVisibility());
		debugRow.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("DebugMenuFragment") instanceof DebugMenuFragment);
	}

	private static MainActivity openSettings() {
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		main.openMenuItem(MainActivity.ElvavoMenuItem.setting);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getContentFragment() instanceof SettingFragment);
		return main;
	}
}
