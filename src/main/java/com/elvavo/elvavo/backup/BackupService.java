/*
 * Runs one backup or restore per intent. It reads the BackupType under "backupTypeKey", gets the
 * matching strategy from BackupStrategyFactory and executes it on the IntentService worker thread.
 */
package com.elvavo.elvavo.backup;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.elvavo.Log;

/**
 * Database backup service
 */
public class BackupService extends IntentService
{
	private static final String DEBUG_TAG = BackupService.class.getSimpleName();

	public BackupService()
	{
		super(BackupService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Log.d(DEBUG_TAG, "onHandleIntent()");

		// Get extra parameters (controls the actions to be performed)
		Bundle extras = intent.getExtras();
		// Intents without the key are ignored, and nothing runs.
		if (extras == null || !extras.containsKey("backupTypeKey"))
		{
			return;
		}
		BackupType type = (BackupType) extras.get("backupTypeKey");

		BackupStrategyFactory factory = new BackupStrategyFactory();
		BackupStrategy strategy = factory.getStrategy(type);

		// A null strategy means the type has no mapping, so nothing is executed.
		if (strategy != null)
			strategy.execute();

	}
}
