/*
 * Copies the app database to external storage through FileUtil, then records the backup time in
 * the default shared preferences and sends a local broadcast announcing completion. Both follow-up
 * steps run only when the export throws no IOException.
 */
package com.elvavo.elvavo.backup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.elvavo.Log;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.FileUtil;

import java.io.IOException;

/**
 * Export the database into an SQLite database file
 *
 */
public class ToDbOnSdCardBackupStrategy implements BackupStrategy {
    private final static String DEBUG_TAG = ToDbOnSdCardBackupStrategy.class.getSimpleName();

    @Override
    public void execute() {
        Log.d(DEBUG_TAG, "execute()");
        try {
            FileUtil.exportDatabase("app.db");
            persistBackupTimeStamp();
            broadcastBackupCompletion();
            Log.d(DEBUG_TAG, "Finished copying db app.db to SDCard");
        } catch (IOException e) {
            Log.w(DEBUG_TAG, e.toString());
        }
    }

    private void persistBackupTimeStamp() {
        Context applicationContext = ApplicationClass.getInstance();
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        // Stores the current time in epoch milliseconds; commit writes synchronously on the
        // calling thread.
        editor.putLong("backupTypeKey", System.currentTimeMillis());
        editor.commit();
    }

    private void broadcastBackupCompletion() {
        Intent intent = new Intent("com.elvavo.elvavo.backup.ACTION_BACKUP_COMPLETED");
        // The extra reuses the preference key name and marks this backup as the SD card copy; only
        // receivers registered with LocalBroadcastManager in this process receive it.
        intent.putExtra("backupTypeKey", BackupType.CopyDbSdCard);
        Context context = ApplicationClass.getInstance();
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
