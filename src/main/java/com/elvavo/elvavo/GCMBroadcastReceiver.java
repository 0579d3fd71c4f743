package com.elvavo.elvavo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.elvavo.Log;

/**
 * Receives the GCM push broadcast and hands it to GCMIntentService under a wake lock, which the
 * service releases through completeWakefulIntent when it is done.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver
{
	private static final String DEBUG_TAG = GCMBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(DEBUG_TAG, "onReceive " + intent);
		ComponentName component = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		startWakefulService(context, intent.setComponent(component));
		setResultCode(Activity.RESULT_OK);
	}
}
