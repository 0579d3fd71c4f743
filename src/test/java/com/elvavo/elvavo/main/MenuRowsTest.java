/*
 * Runs the real main screen under Robolectric against PlatformServer. Before each test the server
 * starts and a user signs up; after it the server stops. The test taps the call log row, then the
 * settings row, and after each tap checks both the content fragment and which rows are selected.
 */
package com.elvavo.elvavo.main;

import android.os.Looper;
import android.view.View;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.ui.calllog.CallLogFragment;
import com.elvavo.elvavo.ui.setting.SettingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The slide menu's rows: a tap opens the row's section and the row shows as the selected one. */
@RunWith(RobolectricTestRunner.class)
public class MenuRowsTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
		// Only sign-up is done, with no connect, before the main screen starts.
		MainTestSupport.signUp("+85291230095");
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void tappingARowOpensItsSectionAndSelectsTheRow() throws Exception {
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		View menu = main.getLeftDrawerFragment().getView();

		menu.findViewById(R.id.call_log_row).performClick();
		// Runs the main looper so the work the click posted, such as the fragment switch, is done
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getContentFragment() instanceof CallLogFragment);
		assertTrue(menu.findViewById(R.id.call_log_row).isSelected());

		menu.findViewById(R.id.settings_row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getContentFragment() instanceof SettingFragment);
		assertTrue(menu.findViewById(R.id.settings_row).isSelected());
		// Selecting the settings row clears the call log row, so only the last tapped of these two
		// rows stays selected.
		assertFalse(menu.findViewById(R.id.call_log_row).isSelected());
	}
}
