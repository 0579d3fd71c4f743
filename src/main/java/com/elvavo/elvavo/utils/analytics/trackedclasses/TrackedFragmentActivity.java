/*
 * Base activity that also relays runtime-permission results. Results from the system or from
 * requestAppPermissions are reduced to one granted flag. That flag is broadcast locally with the
 * request code, so components registered for that action receive the outcome.
 */
package com.elvavo.elvavo.utils.analytics.trackedclasses;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.google.analytics.tracking.android.EasyTracker;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base activity that reports start and stop to EasyTracker and forwards resume and pause to
 * ElvavoConnect when one exists.
 */
public class TrackedFragmentActivity extends AppCompatActivity {
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume of any subclass, before the connection, if one exists, is asked to
		// connect.
		ApplicationClass.onActivityResume();

		IElvavoConnect elvavoConnect = ApplicationClass.getInstance().getConnection();
		if (elvavoConnect != null) {
			elvavoConnect.connect();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// ElvavoConnect is paused only when onActivityPause returns true.
		if (ApplicationClass.onActivityPause()) {
			IElvavoConnect elvavoConnect = ApplicationClass.getInstance().getConnection();
			if (elvavoConnect != null) {
				elvavoConnect.disconnect();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// True only if every result is granted; an empty grantResults array yields false.
		boolean permissionsGranted = grantResults.length > 0;
		for(int result : grantResults) {
			permissionsGranted &= (result == PackageManager.PERMISSION_GRANTED);
		}
		// Sent through LocalBroadcastManager, so the request code and combined flag reach only
		// receivers in this app's process registered for this action.
		Intent intent = new Intent("com.elvavo.elvavo.broadcast.permission_result");
		intent.putExtra("com.elvavo.elvavo.broadcast.extra.request_code", requestCode);
		intent.putExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", permissionsGranted);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * On API 23 and later, only permissions not yet granted are requested, and the answer arrives
	 * later in onRequestPermissionsResult. If none are missing, or on older APIs where permissions
	 * are granted at install, the handler is called at once, so the broadcast is sent before this
	 * method returns. An empty array therefore broadcasts false.
	 */
	public void requestAppPermissions(String[] permissions, int responseCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> permissionsNotGranted = new ArrayList<>();
			
			for (String permission : permissions) {
				if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					permissionsNotGranted.add(permission);
				}
			}
			
			int permissionsCount = permissionsNotGranted.size();
			
			if (permissionsCount > 0) {
				// Returns here so the direct callback below does not also fire.
				requestPermissions(permissionsNotGranted.toArray(new String[permissionsCount]), responseCode);
				return;
			}
		}
		
		int[] results = new int[permissions.length];
		Arrays.fill(new int[permissions.length], PackageManager.PERMISSION_GRANTED);
		
		// All permissions are already granted
		onRequestPermissionsResult(responseCode, permissions, results);
	}
	
	/**
	 * A null action sends no request and no broadcast.
	 */
	public void requestAppPermissions(PermissionRequestAction action, int responseCode) {
		if (action != null) {
			requestAppPermissions(action.getPermissions(), responseCode);
		}
	}
}
