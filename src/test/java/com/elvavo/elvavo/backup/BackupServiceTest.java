/*
 * Signs up, opens the main screen's settings and then the backup entry found by its fragment-class
 * tag, and taps the Backup button by dispatching touch events to the window. Robolectric records
 * the services an app starts without running them, so the test picks the BackupService intent from
 * that record, builds the service and runs its onHandleIntent on this thread. It then checks that
 * external storage holds exactly one non-empty .sqlite file and that a positive time is stored
 * under backupTypeKey.
 */
package com.elvavo.elvavo.backup;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.ui.setting.SettingsBackupFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import platform.PlatformServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backing up the chat database to the SD card from the backup screen's Backup button: the file is written and its time stored. */
@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void backupToSdCardWritesTheDatabaseFile() throws Exception {
		MainTestSupport.signUp("+85291230051");
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		main.openMenuItem(MainActivity.ElvavoMenuItem.setting);
		// Idling the main looper runs the posted fragment work, so the settings view exists before
		// it is searched.
		shadowOf(Looper.getMainLooper()).idle();
		MainTestSupport.findByTag(main.getContentFragment().getView(), SettingsBackupFragment.class.getName()::equals).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// a tap at the centre of the Backup button, through the window, reaches the view that lies there
		View button = main.getContentFragment().getView().findViewById(R.id.backup_button);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		// For a button at window x 40 with width 200, the tap lands at x = 40 + 200/2 = 140; y is
		// found the same way.
		float x = at[0] + button.getWidth() / 2f;
		float y = at[1] + button.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Down and up share one time and point, which the button takes as a click.
		main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();

		// the service it starts runs here as the system would run it
		Intent intent = null;
		// Drains every recorded service start and keeps the last one whose component is
		// BackupService; starts without a component are skipped.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			intent = next.getComponent() != null && BackupService.class.getName().equals(next.getComponent().getClassName()) ? next : intent;
		}
		assertNotNull("the Backup button starts the backup", intent);
		// create() runs onCreate; calling onHandleIntent directly makes the backup finish before
		// the asserts.
		BackupService service = Robolectric.buildIntentService(BackupService.class, intent).create().get();
		service.onHandleIntent(intent);

		File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".sqlite"));
		assertTrue(files != null && files.length == 1 && files[0].length() > 0);
		// The default of 0 stands for no backup time stored.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong("backupTypeKey", 0) > 0);
	}
}
