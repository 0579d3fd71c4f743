/*
 * On device boot, if backups are enabled, schedules an inexact daily wake-up alarm that starts
 * BackupService with CopyDbSdCard.
 */
package com.elvavo.elvavo.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvavo.Log;
import com.elvavo.elvavo.utils.ConfigUtils;

import java.util.Calendar;

public class BootCompletedReceiverForBackupAlarm extends BroadcastReceiver
{
	private static final String DEBUG_TAG = BootCompletedReceiverForBackupAlarm.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{
			Log.d(DEBUG_TAG, "onReceive() BOOT_COMPLETED");
			if (ConfigUtils.isBackupEnabled())
			{
				// set up alarm to run backup at certain time daily
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				int backupHour = ConfigUtils.getBackupDailyHour();
				// Only the hour changes, and the minutes and seconds stay as they were at boot.
				// Booting at 14:30 with backup hour 3 gives 03:30 today, a time already past, so
				// the alarm fires soon after boot and then about once a day.
				calendar.set(Calendar.HOUR_OF_DAY, backupHour);

				AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent backupIntent = new Intent(context, BackupService.class);
				backupIntent.putExtra("backupTypeKey", BackupType.CopyDbSdCard);
				// Request code 0 and no flags give the same PendingIntent on each boot, so the new
				// alarm replaces the old one instead of adding another.
				PendingIntent alarmIntent = PendingIntent.getService(context, 0, backupIntent, 0);
				alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
						alarmIntent);
			}
		}
	}
}
