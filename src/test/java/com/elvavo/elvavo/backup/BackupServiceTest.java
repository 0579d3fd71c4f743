package com.elvavo.elvavo.backup;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import platform.PlatformServer;

import static org.junit.Assert.assertTrue;

/** Backing up the chat database to the SD card: the file is written and its time stored. */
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
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackupService.class);
		intent.putExtra("backupTypeKey", BackupType.CopyDbSdCard);
		BackupService service = Robolectric.buildIntentService(BackupService.class, intent).create().get();
		service.onHandleIntent(intent);

		File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".sqlite"));
		assertTrue(files != null && files.length == 1 && files[0].length() > 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong("backupTypeKey", 0) > 0);
	}
}
