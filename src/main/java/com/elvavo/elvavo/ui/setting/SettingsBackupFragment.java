/*
 * Settings screen that starts an SD-card database backup and shows when the last backup ran. The
 * backup button sends an intent to BackupService with the CopyDbSdCard type. Both the completion
 * broadcast, received through the local broadcast manager, and every resume refresh the timestamp
 * label from default shared preferences. The receiver is registered in onCreate and unregistered
 * in onDestroy, so it covers the whole fragment lifetime, not only the time the view is visible.
 */
package com.elvavo.elvavo.ui.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.backup.BackupService;
import com.elvavo.elvavo.backup.BackupType;
import com.elvavo.elvavo.main.ApplicationClass;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsBackupFragment extends SettingBaseFragment {

	Button mBackupNowButton;
	Button mRestoreButton;
	TextView mLastBackupText;
	
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Checks the action again even though the filter already restricts it, and ignores
			// null intents.
			if (intent != null && "com.elvavo.elvavo.backup.ACTION_BACKUP_COMPLETED".equals(intent.getAction())
					) {
				updateSdCardBackupTimeStamp();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleResId = R.string.backup_title;
		// Local broadcasts are delivered only inside this app process.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
			      mBroadcastReceiver, new IntentFilter("com.elvavo.elvavo.backup.ACTION_BACKUP_COMPLETED"));
	}
	
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Also refreshes on each resume, so the label is filled when the screen appears and not
		// only after a broadcast.
		updateSdCardBackupTimeStamp();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.settings_backup_layout, container, false);
		
		mBackupNowButton = (Button) vg.findViewById(R.id.backup_button);
		mBackupNowButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startBackupToSdCard();
			}
		});
		mRestoreButton = (Button) vg.findViewById(R.id.restore_button);
		mRestoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startRestore();
			}
		});
		mLastBackupText = (TextView) vg.findViewById(R.id.last_backup_text);
		return vg;
	}

	private void startBackupToSdCard() {
		ApplicationClass app = ApplicationClass.getInstance();
		Intent intent = new Intent(app, BackupService.class);
		// The backup kind is passed as an intent extra under "backupTypeKey".
		intent.putExtra("backupTypeKey", BackupType.CopyDbSdCard);
		ApplicationClass.getInstance().startService(intent);
		
	}
	
	private void startRestore() {
		/** TODO restore not implemented yet */
	}
	
	/**
	 * Shows the last SD card backup timestamp.
	 */
	private void updateSdCardBackupTimeStamp() {
		
		// A broadcast can arrive while the fragment is detached; with no activity there are no
		// preferences or strings to read, so nothing happens.
		if (getActivity() != null) {
			long timestamp = PreferenceManager.getDefaultSharedPreferences(getActivity())
	        		.getLong("backupTypeKey", -1);
			// The default of -1 means no stored time, and the label keeps its layout text. Any
			// value of 0 or more is treated as epoch milliseconds and formatted in the default
			// locale and time zone as month abbreviation, day, comma, year, then 24-hour hours and
			// minutes.
			if (timestamp >= 0) {
				String time;
	
		        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
		        Date resultdate = new Date(timestamp);
		        time = sdf.format(resultdate);
		        String s = getString(R.string.last_backup) + " " + time;
		        mLastBackupText.setText(s);
			}
		}
        
	}
}
