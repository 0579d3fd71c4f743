/*
 * Handles a push message delivered by GCMBroadcastReceiver. It drops the message when no user is
 * signed in and hands call pushes to CallManager. For every other type it makes sure the
 * ElvavoConnect connection is up, forcing a reconnect for most types. When no connection object
 * exists yet, it starts the Elvavo service and registers a one-shot listener that reconnects once
 * the service binds. The intent is passed to GCMBroadcastReceiver.completeWakefulIntent on every
 * exit path.
 */
package com.elvavo.elvavo;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.call.CallManager;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.notification.ElvavoPushNotificationType;

import java.util.Set;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class GCMIntentService extends IntentService
{
	private static final String DEBUG_TAG = GCMIntentService.class.getSimpleName();

	public GCMIntentService()
	{
		super(GCMIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			if (intent != null)
			{
				// Extract the payload from the message
				Log.d(DEBUG_TAG, "onMessage" + intent);

				Bundle bundle = intent.getExtras();
				printBundle(bundle);

				// The sign-in check comes before the type is parsed, so no push of any type does
				// work on a device with no current user.
				String currentUserId = ElvavoDatabase.User.getCurrentUserName();
				if (Strings.isNullOrEmpty(currentUserId))
				{
					Log.e("User is not signed up. Ignored GCM push message.");
					return;
				}

				String typeString = bundle.getString("type");
				ElvavoPushNotificationType type = ElvavoPushNotificationType.fromString(typeString);

				ApplicationClass application = ApplicationClass.getInstance();
				// Types not handled in the switch reconnect unconditionally, while CreditClaimed
				// reconnects only when the connection is down.
				boolean forceReconnect = true;
				CallManager callManager = CallManager.getInstance();
				switch (type)
				{
					case MissedCallSocial:
					case MissedCall:
						Log.d(DEBUG_TAG, "Since there is missed call push, connect elvavo connect.");
						// A missed call only needs a live connection, so a session that is already
						// connected is kept instead of being torn down.
						reconnectElvavoConnect(application, false);
						callManager.onReceiveMissCallBundle(bundle);
						return;
					case IncomingCallSocial:
					// Incoming calls go straight to CallManager without touching the connection
					// here.
					case IncomingCall:
						Log.d(DEBUG_TAG, "received a push incoming/missed call from gcm");
						callManager.handleInComingPushCall(bundle);
						return;
					case CreditClaimed:
						forceReconnect = false;
						break;
					default:
						break;
				}

				reconnectElvavoConnect(application, forceReconnect);
			}
		}
		finally
		{
			// This runs in finally so that the early returns above, and any exception, still
			// complete the wakeful intent.
			if (intent != null)
				GCMBroadcastReceiver.completeWakefulIntent(intent);
		}

	}

	private void reconnectElvavoConnect(ApplicationClass application, boolean forceReconnect)
	{
		IElvavoConnect elvavoConnect = application.getConnection();
		if (elvavoConnect != null)
		{
			// When forceReconnect is false, a connection that is already up is left alone.
			if (forceReconnect || !elvavoConnect.isConnected())
			{
				elvavoConnect.reconnect(true);
			}
		}
		else
		{
			Log.e(DEBUG_TAG, "elvavoConnect is empty. Try to restart it.");
			// The listener is registered before the service is started.
			application.registerElvavoConnectListener(new GCMIntentService.ElvavoConnectListener());
			application.initElvavoService();
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(DEBUG_TAG, "onCreate");
	}

	private void printBundle(Bundle bundle)
	{
		Log.d(DEBUG_TAG, "begin to print bundle message...bundle size " + bundle.size());
		Set<String> keys = bundle.keySet();
		for (String key : keys)
		{
			Log.d(DEBUG_TAG, "key is " + key + " and value is " + bundle.get(key));
		}
	}

	private static class ElvavoConnectListener implements ApplicationClass.IElvavoConnectBinderListener
	{

		@Override
		public void onServiceConnected(IElvavoConnect elvavoConnect)
		{
			Log.d("Reconnected Elvavo Service after getting GCM push. Try to reconnect Elvavo.");
			// This always forces a reconnect, whatever forceReconnect the push asked for, then
			// unregisters itself so it acts on one bind only.
			elvavoConnect.reconnect(true);
			ApplicationClass application = ApplicationClass.getInstance();
			application.unRegisterElvavoConnectListener(this);
		}

		@Override
		public void onServiceDisconnected()
		{
		}
	}

}
