/*
 * Keeps the SDK connection alive as a sticky Android service and reacts to contact changes. On
 * creation it clears the database and sync accounts when no user is signed in, takes the shared
 * connection singleton, and schedules a two-minute self-restart alarm and push heartbeat alarms.
 * It also registers a roster listener and a contacts observer. Each start command carries an
 * "ORIGIN" extra that selects shutdown, boot, or the default path, which reconnects when a network
 * is up and the daemon wants the link. Roster callbacks either refresh the heartbeat alarms or
 * register a receiver that runs address book syncs on push notifications, and contact edits run
 * full syncs with back-off.
 */
package com.elvavo.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.account.ContactSyncAdapter;
import com.elvavo.account.SyncService;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.connect.impl.ElvavoConnectWorker;
import com.elvavo.connect.listener.IElvavoRosterListener;
import com.elvavo.database.ElvavoDB;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.roster.ElvavoRosterSource;
import com.elvavo.utils.ElvavoServiceExecutor;

public class ElvavoService extends Service implements IElvavoRosterListener {
	private static final String TAG = ElvavoService.class.getSimpleName();
	/**
	 * Broadcasts sent by the repeating heartbeat alarms in startGcmKeepAlive; both are scheduled
	 * together with the same period.
	 */
	private static final Intent GTALK_HEARTBEAT_INTENT =
			new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
	private static final Intent MCS_HEARTBEAT_INTENT =
			new Intent("com.google.android.intent.action.MCS_HEARTBEAT");

	private ContactContentObserver mContactObserver;

    /**
     * Put in the "ORIGIN" extra of the self-wake alarm; no case in onStartCommand matches it, so
     * each wake takes the default keep-alive path.
     */
    protected String KEEP_ALIVE_TIMER = "KEEP_ALIVE_TIMER";
	private ElvavoConnectImpl mElvavoConnect = null;
	/**
	 * elapsedRealtime of the last forced disconnect on a CONNECTIVITY_CHANGED start, used to allow
	 * at most one per second.
	 */
	private long mLastReconnectTime = 0;
    private PendingIntent mServiceSelfWakeIntent = null;
	private PendingIntent mGTalkKeepAliveIntent = null;
	private PendingIntent mMCSKeepAliveIntent = null;
	/**
	 * Heartbeat period in milliseconds last read by startGcmKeepAlive; it stays -1 until a push
	 * token exists, so tryToStartGcmKeepAlive sees a change.
	 */
	private int mGcmHeartbeatInterval = -1;

	public ElvavoService() {
		Log.i(TAG, "Into Constructor...");
	}

	@Override
	public IBinder onBind(Intent intent) {
		String action = intent.getAction();
		Log.i(TAG, "onBind... " + action);
		// Binding hands out the shared connection object, which is whatever onCreate stored and is
		// null again after onDestroy.
		return mElvavoConnect;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "start onCreate~~~");
		super.onCreate();

		ElvavoConnectWorker.getInstance().loadPendingTasks();

		// No signed-in user wipes the database and the sync accounts before the contact
		// sync account is created again.
		final String userName = ElvavoDatabase.User.getCurrentUser();

		if (TextUtils.isEmpty(userName)) {
			ElvavoDB.deleteDB(getApplicationContext());
			SyncService.deleteAllSyncAccount(getApplicationContext());
		}
		SyncService.createContactSyncAccount(getApplicationContext());

		// Must run before the contact observer is built below, because the observer takes its
		// handler from ElvavoServiceExecutor.getHandler().
		ElvavoServiceExecutor.init(this);

		if (mElvavoConnect == null) {
			// The connection is the SDK's; the service keeps it alive and follows its roster.
			mElvavoConnect = (ElvavoConnectImpl) ElvavoConnectImpl.getInstance();
			if (mElvavoConnect != null) {
				ContactSyncAdapter.setElvavoConnect(mElvavoConnect);
			}
		}
		Log.i(TAG, "Binder instance is ready");

		// startAlarm cancels any earlier self-wake alarm first, so a repeated onCreate does not
		// stack alarms.
		startAlarm();

		// Only the mass-market variant gets the roster listener; the sync receiver and observer
		// also act only for that variant.
		if (mElvavoConnect instanceof ElvavoConnectMassMarket) {
			mElvavoConnect.getRoster().addRosterListener(this);
		}

		ElvavoDatabase.System.freshStartup.setBoolean(true);

		// Registers the observer once per service instance; onDestroy unregisters it.
		if (mContactObserver == null) {
			mContactObserver = new ContactContentObserver(ElvavoServiceExecutor.getHandler());
			ContentResolver contentResolver = getContentResolver();
			contentResolver.registerContentObserver(ContactsContract.Data.CONTENT_URI, false, mContactObserver);
		}

		// Starts last and does nothing unless a push token is stored; later roster changes retry
		// through tryToStartGcmKeepAlive.
		startGcmKeepAlive();
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "start onDestroy~~~");

		// Both alarm groups are cancelled so the self-wake alarm stops restarting this service
		// after it is destroyed.
		stopAlarm();
		stopGcmKeepAlive();

		// The local copy lets the service's roster listener be removed after the field is
		// cleared; the connection itself stays with the SDK.
		final ElvavoConnectImpl elvavoConnect = mElvavoConnect;
		
		getContentResolver().unregisterContentObserver(mContactObserver);
		mElvavoConnect = null;

		if (elvavoConnect != null) {
			elvavoConnect.getRoster().removeRosterListener(this);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.e(TAG, "start onUnbind~~~");

		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart can pass a null intent; it and a missing extra both become "Unknown
		// Origin" and fall to the default branch.
		String origin = null;

		if (intent != null) {
			origin = intent.getStringExtra("ORIGIN");
		}

		if (Strings.isNullOrEmpty(origin)) {
			origin = "Unknown Origin";
		}

		Log.d(TAG, "onStartCommand for " + origin);
		switch (origin) {
			case "BOOT_COMPLETED":
				// Nothing extra on boot, since starting the service already ran onCreate's setup.
				Log.d("onStartCommand: BOOT_COMPLETED");

				break;
			case "ACTION_SHUTDOWN":
				if (mElvavoConnect != null)
					mElvavoConnect.disconnect();
				break;
			default:
				Log.d(TAG, "onStartCommand for Network_keep_alive_routine");
				// Default path, used by the keep-alive timer, connectivity changes and unknown
				// origins; it stops early when there is no connectivity service or no active
				// network.
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				if (connMgr == null) {
					break;
				}
				NetworkInfo curr = connMgr.getActiveNetworkInfo();
				if (curr == null) {
					break;
				}

				ElvavoConnectWorker.getInstance().loadPendingTasks();

				if (mElvavoConnect != null && mElvavoConnect.getDaemon() != null) {
					//check if we need to keep connection/connecting
					if (mElvavoConnect.getDaemon().shouldKeepAlive() || mElvavoConnect.getDaemon().isInForeground()) {
						if (NetworkInfo.State.CONNECTED == curr.getState()) {
							Log.d(TAG, "WIFI is available now, starting reconnection, from ElvavoService");

							if ("CONNECTIVITY_CHANGED".equals(origin)) {
								// Example: two CONNECTIVITY_CHANGED starts 400 ms apart; the first
								// disconnects and stamps the time, the second skips the disconnect
								// but both still call reconnect(false).
								if (SystemClock.elapsedRealtime() - mLastReconnectTime > 1000) {
									mLastReconnectTime = SystemClock.elapsedRealtime();
									mElvavoConnect.disconnectAsync();
									ElvavoDatabase.System.freshStartup.setBoolean(true);
								}
							}

							mElvavoConnect.reconnect(false);
						} else {
							Log.d(TAG, "Network not available");
						}
					}
				}
				break;
		}
		// START_STICKY has the system recreate the service after it is killed, which is why a null
		// intent is handled above.
		return START_STICKY;
	}

	// periodic "wake up" call that restarts this service
	private synchronized void stopAlarm() {
		// Cancels and clears the self-wake alarm; calling it when none is set does nothing.
		if (mServiceSelfWakeIntent != null) {
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.cancel(mServiceSelfWakeIntent);
			mServiceSelfWakeIntent = null;
		}
	}

	private synchronized void startAlarm() {

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (mServiceSelfWakeIntent != null) {
			am.cancel(mServiceSelfWakeIntent);
			mServiceSelfWakeIntent = null;
		}

		Intent intent = new Intent(this, ElvavoService.class);
		intent.putExtra("ORIGIN", KEEP_ALIVE_TIMER);

		mServiceSelfWakeIntent = PendingIntent.getService(this, 0, intent, 0);
		// Fires every 120000 ms (two minutes) of wall-clock time, waking the device, first one
		// interval from now.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 120 * 1000, 120 * 1000, mServiceSelfWakeIntent);
	}

	/**
	 * Cancels both heartbeat alarms and nulls them, which tryToStartGcmKeepAlive reads as not
	 * running.
	 */
	private synchronized void stopGcmKeepAlive() {
		Log.d("stopGcmKeepAlive");
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (mGTalkKeepAliveIntent != null) {
			am.cancel(mGTalkKeepAliveIntent);
			mGTalkKeepAliveIntent = null;
		}

		if (mMCSKeepAliveIntent != null) {
			am.cancel(mMCSKeepAliveIntent);
			mMCSKeepAliveIntent = null;
		}
	}


	private synchronized void startGcmKeepAlive() {
		Log.d("startGcmKeepAlive");
		// Clearing first means a restart with a new interval never leaves the old alarms running.
		stopGcmKeepAlive();

		String gcmToken = ElvavoDatabase.System.gcmPushToken.getString();
		if (Strings.isNullOrEmpty(gcmToken)) {
			Log.i("Not going to start GCM keep alive as user without GCM token");
			return;
		}

		// The stored value is in seconds: unset gives 180 * 1000 = 180000 ms, a stored 240 gives
		// 240000 ms; zero or negative schedules nothing and leaves both intents null.
		mGcmHeartbeatInterval = ElvavoDatabase.System.gcmHeartbeatInterval.getIntOrDefault(3 * 60) * 1000;

		if (mGcmHeartbeatInterval > 0) {
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			mGTalkKeepAliveIntent = PendingIntent.getBroadcast(this, 0, GTALK_HEARTBEAT_INTENT, 0);
			mMCSKeepAliveIntent = PendingIntent.getBroadcast(this, 0, MCS_HEARTBEAT_INTENT, 0);

			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mGcmHeartbeatInterval,
					mGcmHeartbeatInterval, mGTalkKeepAliveIntent);
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mGcmHeartbeatInterval,
					mGcmHeartbeatInterval, mMCSKeepAliveIntent);

			Log.d("Start GCM heartbeat with interval : " + mGcmHeartbeatInterval);
		} else {
			Log.i("mGcmHeartbeatInterval is not positive number. Not going to start GCM keep alive");
		}
	}

	/**
	 * Restarts the heartbeats only when the stored interval differs from the running one or an
	 * alarm is missing; e.g. a stored 300 gives 300000, which differs from 180000 and restarts.
	 */
	private void tryToStartGcmKeepAlive() {
		Log.d("tryToStartGcmKeepAlive");
		int heartbeatInterval = ElvavoDatabase.System.gcmHeartbeatInterval.getIntOrDefault(3 * 60) * 1000;
		//Restart keep alive in case interval changed. Otherwise, do nothing as it is already running well.
		if (heartbeatInterval != mGcmHeartbeatInterval
				|| mGTalkKeepAliveIntent == null
				|| mMCSKeepAliveIntent == null) {
			startGcmKeepAlive();
		} else {
			Log.d("GCM keep alive is already running well.");
		}
	}

	@Override
	public void onRosterChanged(ElvavoRosterSource source) {
		// Each roster change re-checks the heartbeats, picking up a push token or interval stored
		// after creation.
		tryToStartGcmKeepAlive();
	}

	@Override
	public void onRosterItemChanged(ElvavoRosterSource source, String version, String oldVersion) {
		// Switches to push-driven address book syncs by registering the receiver, then detaches
		// from the roster, so later roster changes no longer reach onRosterChanged.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ElvavoPushNotificationType.SyncAddressBook.getAlias());
		registerReceiver(mSyncAddressReceiver, filter);
		Log.d(TAG + ":onRosterCompleted", "Register SyncAddressReceiver to intercept all syncAddressBook notification");
		
		mElvavoConnect.getRoster().removeRosterListener(this);
	}

	@Override
	public void onRosterVersionChanged(ElvavoRosterSource source, int code) {
		// Handled the same way as an item change: register the sync receiver and stop listening to
		// the roster.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ElvavoPushNotificationType.SyncAddressBook.getAlias());
		registerReceiver(mSyncAddressReceiver, filter);
		Log.d(TAG + ":OnRosterFailed", "Register SyncAddressReceiver to intercept all syncAddressBook notification");
		
		mElvavoConnect.getRoster().removeRosterListener(this);
	}

	@Override
	public void onAddFriendRequest(String jid, ElvavoRoster.AddFriendRequestDirection direction, boolean isIncoming) {
		// Friend requests are shown by the screens; the service only watches the roster sync.
	}

	/**
	 * Skips the push while a contact sync is running; otherwise a "full" extra of "true" in any
	 * letter case runs a full sync, and a missing, empty or other value runs an incremental one.
	 */
	private BroadcastReceiver mSyncAddressReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if (mElvavoConnect instanceof ElvavoConnectMassMarket) {
	    		if (((ElvavoConnectMassMarketImpl) mElvavoConnect).isContactSyncInProgress()) {
	    		} else {
	    			Bundle bundle = intent.getExtras();
	    			String fullSyncFlag = bundle == null ? null : bundle.getString("full");
	    			boolean isFullSync = !Strings.isNullOrEmpty(fullSyncFlag) && Boolean.valueOf(fullSyncFlag);
	    			if (isFullSync) {
	    				Log.d(TAG, "System Notification: syncAddressBook with full sync flag set");
	    			} else {
	    				Log.d(TAG, "System Notification: syncAddressBook with NO full sync");
	    			}
	    			Log.d(TAG, "calling syncAddressBook for Server PUSH");

	    			((ElvavoConnectMassMarketImpl) mElvavoConnect).syncAddressBook(isFullSync);
	    		}
	    	}
	    }
	};

	/**
	 * Rate-limits full syncs on contact edits with a doubling wait: 60, 120, 240, 480, then 960 s,
	 * where doubling stops at the 16-minute cap. A change inside the wait is never synced later;
	 * it only marks the wait as busy, so the next sync keeps the grown interval instead of
	 * resetting to 60 s.
	 */
	private class ContactContentObserver extends ContentObserver {
		private final long INITIAL_INTERVAL_MS = 60 * 1000;//wait for 1 min before a contact sync
		private final long MAX_INTERVAL_MS = 16 * 60 * 1000;//max 16 min back off
		private final int BACKOFF_MULTIPLIER = 2;//interval is x times to the previous one
		private long mIntervalMs = INITIAL_INTERVAL_MS;
		private long mLastSyncMs = 0;
		private boolean mHasRequestWithinInterval = false;

		public ContactContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.d(TAG, "onChange. SelfChange = " + selfChange);

			// Changes this process made itself are ignored.
			if (selfChange) {
				return;
			}

			long currentTimeMs = SystemClock.elapsedRealtime();//measure with elapsedRealtime since it starts from OS boot

			// mLastSyncMs starts at 0, so the first change after boot time has passed always
			// syncs.
			if (currentTimeMs - mLastSyncMs >= mIntervalMs) {
				if (!mHasRequestWithinInterval) {
					mIntervalMs = INITIAL_INTERVAL_MS;
				}

				//reset this flag
				mHasRequestWithinInterval = false;

				Log.d(TAG, "contact changed, observer is:" + this.toString());

				// The timing state below still advances when the connection is not the mass-market
				// implementation.
				if (mElvavoConnect instanceof ElvavoConnectMassMarketImpl) {
					//do a full sync
					((ElvavoConnectMassMarketImpl) mElvavoConnect).syncAddressBook(true);
				}

				//increase the interval up until the max
				if (mIntervalMs < MAX_INTERVAL_MS) {
					mIntervalMs = mIntervalMs * BACKOFF_MULTIPLIER;
				}

				//update the last sync time
				mLastSyncMs = SystemClock.elapsedRealtime();
			} else {
				//since this request is within a specific interval to the last one, we set this flag so that
				//we know at least one request has happened within the interval
				mHasRequestWithinInterval = true;
			}
		}
	};
}
