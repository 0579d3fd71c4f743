/*
 * Stores a backup time in the default shared preferences under backupTypeKey before the main
 * screen starts, then opens settings and the backup screen. It checks that the screen shows that
 * time as text.
 */
package com.elvavo.elvavo.backup;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.ui.setting.SettingsBackupFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

import platform.PlatformServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The backup screen shows when the last backup to the SD card was made. */
@RunWith(RobolectricTestRunner.class)
public class LastBackupTimeTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void backupScreenShowsTheLastBackupTime() throws Exception {
		MainTestSupport.signUp("+85291230052");
		// the time an earlier backup stored
		long backedUp = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 30).getTimeInMillis();
		// commit() writes synchronously, so the value is stored before the main screen starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("backupTypeKey", backedUp).commit();

		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		main.openMenuItem(MainActivity.ElvavoMenuItem.setting);
		shadowOf(Looper.getMainLooper()).idle();
		MainTestSupport.findByTag(main.getContentFragment().getView(), SettingsBackupFragment.class.getName()::equals).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Expected text: month abbreviation, two-digit day, a comma with no space, four-digit
		// year, then a 24-hour time. assertNotNull fails when shownText finds no view showing it.
		assertNotNull(MainTestSupport.shownText(main.getContentFragment().getView(), "Last backup Mar 05,2024 14:30"));
	}
}
