/*
 * Drives the settings screen inside MainActivity under Robolectric, against a PlatformServer that
 * is started before and stopped after the test. The test signs up and opens settings through
 * openSettings. It checks that the debug row is hidden at the starting log level, then raises the
 * level to DEBUG and reopens settings, so the row shows and its click adds a DebugMenuFragment
 * under that tag. It then walks every visible row of setting_layout, requiring readable text via
 * the recursive hasText. Each row whose tag holds a dot is clicked, that class is expected as the
 * content fragment, and back returns to settings.
 */
package com.elvavo.elvavo.ui.setting;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings section: its debug row, shown only while logging is on, opens the debug menu; each row reads as something and opens its screen; no FAQ row. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		// Puts the log level back to 100 after the test set it to DEBUG, so the raised level does
		// not carry into the next test.
		Log.setLogLevel(100);
		PlatformServer.stop();
	}

	@Test
	public void debugRowFollowsTheLogLevelAndOpensTheDebugMenu() throws Exception {
		MainTestSupport.signUp("+85291230081");

		MainActivity main = openSettings();
		// At the starting level the debug row still exists in the layout but is GONE.
		assertEquals(View.GONE, main.getContentFragment().getView().findViewById(R.id.setting_debug).getVisibility());
		// no FAQ screen exists, so the list shows no FAQ row
		assertNull(MainTestSupport.shownText(main.getContentFragment().getView(), main.getString(R.string.setting_faq)));

		// Raising the level does not touch the view already shown, so a fresh activity and
		// settings screen are opened before the row is checked again.
		Log.setLogLevel(android.util.Log.DEBUG);
		main = openSettings();
		View debugRow = main.getContentFragment().getView().findViewById(R.id.setting_debug);
		assertEquals(View.VISIBLE, debugRow.getVisibility());
		debugRow.performClick();
		// The click posts the fragment transaction to the main looper; idling runs it, so the
		// manager can find the tag.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("DebugMenuFragment") instanceof DebugMenuFragment);

		// every row reads as something, and each row tagged with a screen opens that screen
		main = openSettings();
		ViewGroup rows = main.getContentFragment().getView().findViewById(R.id.setting_layout);
		List<String> opened = new ArrayList<>();
		// The bound is read from whichever settings view was fetched last, so it follows the
		// re-created view too.
		for (int i = 0; i < rows.getChildCount(); i++) {
			// back re-creates the settings view, so each row is taken from the view now shown
			rows = main.getContentFragment().getView().findViewById(R.id.setting_layout);
			View row = rows.getChildAt(i);
			if (row.getVisibility() != View.VISIBLE) {
				continue;
			}
			// The row's tag doubles as the failure message, so a row without text names itself.
			assertTrue(String.valueOf(row.getTag()), hasText(row));
			String screen = String.valueOf(row.getTag());
			// A tag holding a dot is taken as a fully qualified fragment class name, such as
			// SettingAboutElvavoFragment's; other rows are only checked for text.
			if (screen.contains(".")) {
				row.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(screen, main.getContentFragment().getClass().getName());
				opened.add(screen);
				main.onBackPressed();
				shadowOf(Looper.getMainLooper()).idle();
				assertTrue(main.getContentFragment() instanceof SettingFragment);
			}
		}
		// containsAll allows more opened screens than these six; it only requires that each of the
		// six was reached through a tagged row.
		assertTrue(opened.toString(), opened.containsAll(Arrays.asList(SettingElvavoMeFragment.class.getName(),
				SettingNotificationFragment.class.getName(), SettingsVibrationFragment.class.getName(),
				SettingVoiceVideoMailFragment.class.getName(), SettingsBackupFragment.class.getName(),
				SettingAboutElvavoFragment.class.getName())));
	}

	/**
	 * Depth-first: a TextView counts only with non-empty text, a group counts as soon as any
	 * descendant does, and any other view counts as none, so a row made only of empty TextViews
	 * gives false.
	 */
	private static boolean hasText(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().length() > 0;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (hasText(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Starts a new MainActivity on each call, switches to the setting menu item and idles the main
	 * looper so the switch is committed, then asserts SettingFragment is in front.
	 */
	private static MainActivity openSettings() {
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		main.openMenuItem(MainActivity.ElvavoMenuItem.setting);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getContentFragment() instanceof SettingFragment);
		return main;
	}
}
