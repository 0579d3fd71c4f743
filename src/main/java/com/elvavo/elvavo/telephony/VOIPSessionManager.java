/*
 * Connects the app's call layer to a bound VoIP SDK service. The constructor binds the service,
 * and once it connects the register, session manager and media engine are taken from its binder.
 * Every register and session callback from the SDK is turned into a message for a handler on the
 * main looper, so call handling and state changes run on the main thread. Outgoing dials and
 * push-triggered incoming calls both need registration: when it is missing, a login starts and is
 * retried until the service is ready. The pending dial task or push bundle is kept until the
 * registration outcome either runs it or discards it. Live sessions are tracked by id, and when
 * the last one ends the wake locks are released and a 10-second timer starts that logs out once
 * the app is in the background with nothing pending.
 */
package com.elvavo.elvavo.telephony;

import android.app.Activity;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.elvavo.Log;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.core.R;
import com.elvavo.elvavo.debug.DebugUtils;
import com.elvavo.elvavo.debug.ErrorReporter;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.ElvavoPopupActivity;
import com.elvavo.elvavo.utils.NetWorkManager;
import com.elvavo.elvavo.utils.SystemTools;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsEventCatagories;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsManager;
import com.elvavo.elvavo.utils.asset.ElvavoRingerUtils;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.qualador.service.IVoipServiceBinder;
import com.qualador.service.ElvavoVoipService;
import com.qualador.service.MediaEngine;
import com.qualador.service.SbcInfo;
import com.qualador.service.Session;
import com.qualador.service.SessionManager;
import com.qualador.service.VoipRegister;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.util.StringUtils;

public class VOIPSessionManager
{
	private final static String TAG = "CallManager-VOIPSessionManager";
	private static final int DELAY_LOGIN_MILISECOND = 200;
	/**
	 * Number of 200 ms retries that fit in 10 s: 10 * 1000 / 200 = 50.
	 */
	private static final int DELAY_LOGIN_MAX_ATTEMPT = (int)(10 * 1000 / DELAY_LOGIN_MILISECOND);

	/**
	 * One listener instance is attached to every incoming and every dialled session, so its state
	 * tracking spans all sessions.
	 */
	private Session.VoIPSessionListener mVoIPSessionListener = new MVoIPSessionListener();
	/**
	 * These SDK handles stay null until onServiceConnected fills them and become null again in
	 * onServiceDisconnected; most methods below check them or wait through isServicesReady.
	 */
	private SessionManager mSdkSessionManager;
	private VoipRegister mVoipRegister;
	private MediaEngine mMediaEngine;
	private IVoipServiceBinder mSdkBinder;
	private MVoipServiceConnection mVoipServiceConnection;
	private Context mApplicationContext;
	private final CallManager mCallManager;
	/**
	 * Sessions keyed by SDK session id. Incoming calls and dials add to it; the disconnect and
	 * error handling removes from it. When it becomes empty, the wake locks are released and the
	 * deregister timer starts.
	 */
	private SparseArray<Session> mAliveSessionCalls = new SparseArray<Session>();
	/**
	 * Loaded from the database on first login if null; later split with Smack's StringUtils into a
	 * server part and a name part for the register.
	 */
	private String mCurrentUser;
	/**
	 * Fetched once from the connection configuration and then reused for every later login while
	 * it is non-null.
	 */
	private String mPassword;
	/**
	 * Counts consecutive delayed login attempts; delayLogin reports failure when it reaches
	 * DELAY_LOGIN_MAX_ATTEMPT.
	 */
	private int mDelayLoginTimes = 0;
	/**
	 * Mirrors the last toggle passed to acquireWakeLockForPushLogin, so the failure path releases
	 * the push wake lock only when it was requested.
	 */
	private boolean mWakeLockAcquiredForPushLogin;
	/**
	 * Non-null while a deregister countdown is scheduled; DeregisterTimer compares itself against
	 * this field to ignore stale firings.
	 */
	private Timer mDeregisterTimer = null;
	/**
	 * Non-null from requestSFX until the finish callback clears it, and requestSFX refuses new
	 * effects meanwhile.
	 */
	private SFXCountDownTimer mSfxStopCounter;
	private ProgressDialog mVoipRegisterProgressDialog;
	/**
	 * Non-null while a push-triggered login is in progress. It makes requestDialOut refuse and a
	 * scheduled dial abort, and is cleared on REGISTERED, on login failure, and by
	 * requestCallZygoteAbortion.
	 */
	private Bundle mPushCallBundle;
	/**
	 * The dial waiting for registration. REGISTERED posts it and login failure drops it; while it
	 * is non-null, requestDialOut refuses a second dial. Being volatile, writes are visible to
	 * reads on other threads.
	 */
	private volatile Runnable mScheduledCallTask;
	private PowerManager.WakeLock mWakeLockForCall;
	private PowerManager.WakeLock mWakeLockForPush;
	private boolean mVoipServiceIsBound;
	/**
	 * Created on the application's main looper, so every message below is handled on the main
	 * thread whatever thread the SDK calls back on.
	 */
	private final MainThreadHandler mMainThreadHandler = new MainThreadHandler(ApplicationClass.getInstance().getMainLooper());

	/**
	 * Binding uses BIND_AUTO_CREATE; the SDK handles are only set later in onServiceConnected, so
	 * a login started before then goes through the delayed-retry path.
	 */
	public VOIPSessionManager(CallManager callManager, Context context)
	{
		mCallManager = callManager;
		mApplicationContext = context;
		mVoipServiceConnection = new MVoipServiceConnection();
		Intent intent = new Intent(mApplicationContext, ElvavoVoipService.class);
		mApplicationContext.bindService(intent, mVoipServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public boolean isRegistered()
	{
		// A null register counts as NOT_REGISTERED through getRegisterationState, so this is false
		// before the service connects.
		return getRegisterationState() == VoipRegister.RegisterListener.RegistrationState.REGISTERED;
	}

	protected boolean hasPendingCall()
	{
		Log.d(TAG, String.format("hasPendingCall: mScheduledCallTask is null:%smPushCallBundle is null: %s",
				(mScheduledCallTask == null), (mPushCallBundle == null)));
		// True while a dial waits for registration or a push login is underway;
		// onDeregisterTimerFire keeps postponing logout while this holds.
		return (mScheduledCallTask != null) ||
				(mPushCallBundle != null);
	}
	
	public VoipRegister getVoipRegister() {
		return mVoipRegister;
	}

	private class MVoipServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Log.d(TAG, "onVoipServiceConnected");
			// The bound flag is set even when the binder is null; isServicesReady also requires
			// the register and media engine, so a null binder still keeps logins waiting.
			mVoipServiceIsBound = true;
			
			if (service != null) {
				mSdkBinder = (IVoipServiceBinder)service;
				mVoipRegister = mSdkBinder.getRegister();
				mSdkSessionManager = mSdkBinder.getSessionManager();
				mMediaEngine = mSdkBinder.getMediaEngine();
			}
			
			// The media engine is not checked here; if it is null, isServicesReady stays false and
			// logins keep retrying until the delay limit reports NOT_REGISTERED.
			if (mVoipRegister == null || mSdkSessionManager == null)
			{
				Log.e("Cannot initialized VOIP SDK!");
				return;
			}

			// Each connection installs fresh register and incoming-call listeners on the newly
			// obtained SDK objects.
			mVoipRegister.setRegisterListener(new MVoipRegistrationListener());
			mSdkSessionManager.setVoipInComingListener(new SessionManager.VoipInComingListener() {
				@Override
				public void onIncomingCall(Session imComingSession)
				{
					// Send an intent to inform others about the incoming call
					Intent intent = new Intent("com.maaaii.elvavo.call.onnet_incomming_call.action");
					// The broadcast goes out before the session is queued for the main thread, so
					// local receivers learn of the call ahead of doOnIncomingCall.
					LocalBroadcastManager.getInstance(ApplicationClass.getInstance()).sendBroadcast(intent);
					Log.d(TAG, "Sending incoming onnet call broadcast...");

					// The session travels as the message object and is handled by doOnIncomingCall
					// on the main thread.
					Message inComingMessage = mMainThreadHandler.obtainMessage(MainThreadHandlerCommand.MSG_INCOMMING_CALL.ordinal(), imComingSession);
					inComingMessage.sendToTarget();	
					// Attaching the shared listener routes every later state change of this
					// session through MVoIPSessionListener.
					imComingSession.setVoIPSessionListener(mVoIPSessionListener);
				}
			} );
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Log.d(TAG, "onServiceDisconnected    removeCallListener   removeRegisterListener ");
			mVoipServiceIsBound = false;
			// After these are cleared, isServicesReady is false and getRegisterationState reports
			// NOT_REGISTERED until the service connects again.
			mVoipRegister = null;
			mSdkSessionManager = null;
			mMediaEngine = null;
			mSdkBinder = null;
		}
	}

	private class MVoipRegistrationListener implements VoipRegister.RegisterListener
	{
		@Override
		public void onChangeStatus(VoipRegister.RegisterListener.RegistrationState state, VoipRegister.RegisterListener.RegisterError error)
		{
			Log.d(TAG, "VOIPRegister-> onChangeStatus Status= " + state);
			Message msg = mMainThreadHandler.obtainMessage(MainThreadHandlerCommand.VREG_STATE_CHANGED.ordinal());
			// The state travels as its ordinal in a boxed Integer, and the handler turns it back
			// with values()[...], so both sides rely on the same enum order.
			msg.obj = state.ordinal();
			mMainThreadHandler.sendMessage(msg);
			Log.d(TAG, "VOIPRegister-> sendMessage" + mMainThreadHandler);
		}
	}

	private class MVoIPSessionListener implements Session.VoIPSessionListener
	{
		/**
		 * Starts as ERROR and is overwritten after every callback from any session. It is read
		 * only in the CANCELED case, to tell whether the cancel followed an incoming-call state.
		 */
		private Session.State lastState = Session.State.ERROR;
		@Override
		public void onChangeStatus(Session session, Session.State state)
		{
			Log.d(TAG, "OnSessionChangeStatus, session.id = " + (session == null ? "null" : session.getSessionId()) + ", state from " + lastState + " to " + state);

			// Each SDK state maps to a handler command. OUT_CALLING and SERVER_RINGBACK both
			// become VOIPS_OUT_CALLING, and CANCELED is handled as VOIPS_DISCONNECTED; unlisted
			// states are ignored.
			switch (state)
			{
				case CONNECTED:
				{
					Message connectedMessage = mMainThreadHandler.obtainMessage(MainThreadHandlerCommand.VOIPS_CONNECTED.ordinal(), session);
					connectedMessage.sendToTarget();
				}
				break;
				case DISCONNECTED:
				{
					// Values default to 0 so a statistic that fails to parse never triggers a
					// report. Parsing stops at the first bad value: if "Jitter" is not a number,
					// PacketsLost and RoundTrip also stay 0.
					int jitterInt = 0, packetslostInt = 0, roundtripInt = 0;

					try
					{
						jitterInt = Integer.parseInt(mMediaEngine.getNetQos().get("Jitter"));
						packetslostInt = Integer.parseInt(mMediaEngine.getNetQos().get("PacketsLost"));
						roundtripInt = Integer.parseInt(mMediaEngine.getNetQos().get("RoundTrip"));
					}
					catch (NumberFormatException nfe)
					{
						Log.e(TAG, nfe);
					}

					// Report poor call quality after the call
					if (packetslostInt > 20)
						GoogleAnalyticsManager.getGoogleAnalyticsManager(mApplicationContext)
								.sendEvent(GoogleAnalyticsEventCatagories.VoiceCall.SingleEvents.HighPacketLossRateAfterACall, 1);

					// A report is sent only when a value exceeds its threshold: more than 20 lost
					// packets, jitter above 600 or round trip above 1500. A round trip of exactly
					// 1500 sends nothing, while 1501 does.
					if (jitterInt > 600)
						GoogleAnalyticsManager.getGoogleAnalyticsManager(mApplicationContext)
								.sendEvent(GoogleAnalyticsEventCatagories.VoiceCall.SingleEvents.HighJitterRateAfterACall, 1);

					if (roundtripInt > 1500)
						GoogleAnalyticsManager.getGoogleAnalyticsManager(mApplicationContext)
								.sendEvent(GoogleAnalyticsEventCatagories.VoiceCall.SingleEvents.HighRoundTripDurationAfterACall, 1);

					Message disConnectedMessage = mMainThreadHandler.obtainMessage(MainThreadHandlerCommand.VOIPS_DISCONNECTED.ordinal(), session);
					disConnectedMessage.sendToTarget();
					// A finished call also drops any pending dial or push bundle.
					requestCallZygoteAbortion();
				}
				break;
				case CANCELED:
				{
					// The SIP response code of the session is sent as the event value.
					GoogleAnalyticsManager.getGoogleAnalyticsManager(mApplicationContext)
							.sendEvent(GoogleAnalyticsEventCatagories.VoiceCall.SingleEvents.SBCCallFailure, session.getResponseCode());

					// On receiver side
					if(lastState == Session.State.INCOMING_CALL)
						GoogleAnalyticsManager.getGoogleAnalyticsManager(mApplicationContext)
								.sendEvent(GoogleAnalyticsEventCatagories.VoiceCall.SingleEvents.IncomingCallAnswerFailure, session.getResponseCode());

					Message canceledMessage = mMainThreadHandler.obtainMessage(MainThreadHandlerCommand.VOIPS_DISCONNECTED.ordinal(), session);
					canceledMessage.sendToTarget();
				}
				break;
				case LOCAL_RINGBACK:
				{
					Message localRingBackMessage = mMainThreadHandler.obtainMessage(MainThreadHandlerCommand.VOIPS_LOCAL_RINGBACK.ordinal(), session);
					localRingBackMessage.sendToTarget();
				}
				break;
				case OUT_CALLING:
				{
					// This case looks up the tracked session by id instead of using the callback
					// argument. An untracked id yields null, and the handler then skips the
					// calling-tone setup.
					Session outCallingSession = mAliveSessionCalls.get(session.getSessionId());

					Message outCallingMessage = mMainThreadHandler.obtainMessage(MainThreadHandlerCommand.VOIPS_OUT_CALLING.ordinal(), outCallingSession);
					outCallingMessage.sendToTarget();
				}
				break;
				case SERVER_RINGBACK:
				{
					Message serverRingBackMessage = mMainThreadHandler.obtainMessage(MainThreadHandlerCommand.VOIPS_OUT_CALLING.ordinal(), session);
					serverRingBackMessage.sendToTarget();
				}
				break;
				case ERROR:
				{
					Message errorMessage = mMainThreadHandler.obtainMessage(MainThreadHandlerCommand.VOIPS_ERROR.ordinal(), session);
					errorMessage.sendToTarget();
					// An error also drops any pending dial or push bundle, as a disconnect does.
					requestCallZygoteAbortion();
				}
				break;
				case HOLD_ON_RECEIVER:
				{
					Message holdOnReceiverMessage = mMainThreadHandler.obtainMessage(MainThreadHandlerCommand.VOIPS_HOLD_ON_RECEIVER.ordinal(), session);
					holdOnReceiverMessage.sendToTarget();
				}
				break;
				case HOLD_ON_SENDER:
				{
					Message holdOnSenderMessage = mMainThreadHandler.obtainMessage(MainThreadHandlerCommand.VOIPS_HOLD_ON_SENDER.ordinal(), session);
					holdOnSenderMessage.sendToTarget();
				}
				break;
				case HOLD_OFF_RECEIVER:
				{
					Message holdOffReceiverMessage = mMainThreadHandler.obtainMessage(MainThreadHandlerCommand.VOIPS_HOLD_OFF_RECEIVER.ordinal(), session);
					holdOffReceiverMessage.sendToTarget();
				}
				break;
				case HOLD_OFF_SENDER:
				{
					Message holdOffSenderMessage = mMainThreadHandler.obtainMessage(MainThreadHandlerCommand.VOIPS_HOLD_OFF_SENDER.ordinal(), session);
					holdOffSenderMessage.sendToTarget();
				}
				break;
				default:
				break;
			}

			// Updated after the switch, so the CANCELED case above still sees the previous state.
			lastState = state;
		}
	}

	/**
	 * The lock is created on first use with screen-on and wake-up flags. It is not reference
	 * counted, so a single release undoes any number of acquires. Acquiring uses a 10000 ms
	 * timeout, so the lock lapses by itself after 10 s.
	 */
	private void acquireWakeLockForPushLogin(boolean toggle)
	{
		Log.d(TAG, "Acquire WakeLockForPushLogin " + toggle);

		// The flag is stored before acquiring or releasing, so it reflects the request even if the
		// lock call fails.
		mWakeLockAcquiredForPushLogin = toggle;
		if (mWakeLockForPush == null)
		{
			PowerManager powerManager = (PowerManager) mApplicationContext.getSystemService(Context.POWER_SERVICE);
			mWakeLockForPush = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
			mWakeLockForPush.setReferenceCounted(false);
		}
		if (toggle)
			mWakeLockForPush.acquire(10000);
		else
			mWakeLockForPush.release();
	}
	
	/**
	 * Same flags as the push lock, but acquired without a timeout, so it is held until
	 * doVoipSessionDisconnected finds no live sessions.
	 */
	private void acquireWakeLockForCall(boolean toggle)
	{
		Log.d(TAG, "Acquire WakeLockForCall " + toggle);

		if (mWakeLockForCall == null)
		{
			PowerManager powerManager = (PowerManager) mApplicationContext.getSystemService(Context.POWER_SERVICE);
			mWakeLockForCall  = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
			mWakeLockForCall.setReferenceCounted(false);
		}
		if (toggle)
			mWakeLockForCall.acquire();
		else
			mWakeLockForCall.release();
	}

	public void createTsm(Activity parentActivity, Context context) {
		if (mMediaEngine != null) {
			mMediaEngine.createTSM(parentActivity, context);
		}
		else {
			Log.e("Cannot create TSM, media engine is null");
		}
	}
	
	/**
	 * The current user is loaded lazily. When the service, register, media engine or user is
	 * missing, the attempt is queued through delayLogin instead of failing.
	 */
	private void loginWhenServicesReady(Bundle bundle)
	{
		if (mCurrentUser == null)
			mCurrentUser = ElvavoDatabase.User.getCurrentUser();

		if (isServicesReady())
		{
			// A successful check resets the retry counter, so the next wait starts again from
			// zero.
			mDelayLoginTimes = 0;
			login(bundle);
		}
		else
		{
			Log.d(TAG, "Service(s) is/are not yet running. Delay login attempt: " + mDelayLoginTimes);
			delayLogin(bundle);
		}
	}

	private boolean isServicesReady()
	{	
		Log.d("mVoipServiceIsBound: " + mVoipServiceIsBound + ", mVoipRegister: " +  mVoipRegister + ", mMediaEngine: " + mMediaEngine);
		return mVoipServiceIsBound &&
				mVoipRegister != null &&
				mMediaEngine != null &&
				!TextUtils.isEmpty(mCurrentUser);
	}

	/**
	 * Public entry used without a push bundle, for example when a dial needs registration.
	 */
	public void login()
	{
		loginWhenServicesReady(null);
	}

	/**
	 * With no network, NOT_REGISTERED is reported at once. When already registered, no login
	 * starts and the REGISTERED handling runs at once. Otherwise the register is configured and login
	 * starts, with the outcome arriving later through MVoipRegistrationListener.
	 */
	private void login(Bundle bundle)
	{
		Log.d(TAG, "voip server login");
		// Order matters: no network fails at once, an existing registration is treated as success,
		// and only otherwise is the register configured.
		if (NetWorkManager.networkStatusIsNone())
		{
			Log.d(TAG, "No network!!. Cancel Login");
			onVoipRegistrationStateChanged(VoipRegister.RegisterListener.RegistrationState.NOT_REGISTERED);
		}
		else if (mVoipRegister.isRegistered())
		{
			// No need to login.
			Log.e(TAG, "Incoming push call but were already connected to voip server. We may have missed an incoming call.");
			Log.e(TAG, "login abort");
			onVoipRegistrationStateChanged(VoipRegister.RegisterListener.RegistrationState.REGISTERED);
		}
		else
		{
			// Capacity is one entry per priority level.
			List<SbcInfo> sbcInfoList = new ArrayList<SbcInfo>(MUMSInstanceAllocation.Priority.values().length);
			// The SBC list is built only while the register's list is empty; once set, later
			// logins reuse it.
			if(mVoipRegister.getSbcList().size() == 0) {
				for(MUMSInstanceAllocation.Priority priority : MUMSInstanceAllocation.Priority.values())
				{
					// For each priority, either a dummy or a stored allocation is used, and a
					// missing allocation is skipped. Host h, port 5061 and protocol "SIPS" give
					// "h:5061" with the secure flag true, because the protocol check ignores case.
					MUMSInstanceAllocation sbcAllocation = DebugUtils.shouldUseDummySBC(priority) ?
							DebugUtils.getDummyInstanceAllocation(MUMSInstanceAllocation.Type.SBC, priority) :  ElvavoDatabase.System.getAllocatedResource(MUMSInstanceAllocation.Type.SBC, priority);
					if(sbcAllocation != null) {
						sbcInfoList.add(new SbcInfo(sbcAllocation.getHost() + ":" + sbcAllocation.getPort(), "sips".equalsIgnoreCase(sbcAllocation.getProtocol())));
					}
				}
				mVoipRegister.setSbcList(sbcInfoList);
			}
			// ICE is the inverse of the stored VoipIceDisabled flag.
			mVoipRegister.setIce(!ElvavoDatabase.System.VoipIceDisabled.booleanValue(true));
			// The server part of the user string becomes the carrier name and the name part
			// becomes the username.
			mVoipRegister.setCarrierName(StringUtils.parseServer(mCurrentUser));
			mVoipRegister.setUsername(StringUtils.parseName(mCurrentUser));
			// The password comes from the connection configuration; it stays null if the
			// application or connection is unavailable, and the lookup is then retried on the next
			// login.
			if(mPassword == null) {
				ApplicationClass appClass = ApplicationClass.getInstance();
				IElvavoConnect elvavoConnect = (appClass == null) ? null : appClass.getElvavoConnect();
				mPassword = elvavoConnect == null ? null : elvavoConnect.getConfiguration().getUserPassword();
			}
			mVoipRegister.setPassword(mPassword);

			if (!mVoipRegister.login(bundle))
			{
				// Login could not be started; report it as not registered.
				onVoipRegistrationStateChanged(VoipRegister.RegisterListener.RegistrationState.NOT_REGISTERED);
			}
		}
	}

	/**
	 * Retries a login 200 ms later on the main thread, and removeMessages keeps at most one retry
	 * queued. After 50 tries (about 10 s) it reports NOT_REGISTERED, which drops pending push and
	 * outgoing calls. The counter is reset when that limit is hit or once services are ready.
	 */
	private void delayLogin(Bundle bundle)
	{
		// The counter is incremented before the check, so calls 1 to 49 queue a retry and the 50th
		// reports failure.
		++mDelayLoginTimes;
		if (mDelayLoginTimes >= DELAY_LOGIN_MAX_ATTEMPT)
		{
			mDelayLoginTimes = 0;
			Log.d(TAG, "Max attempt for delay login has reached");
			onVoipRegistrationStateChanged(VoipRegister.RegisterListener.RegistrationState.NOT_REGISTERED);
		}
		else
		{
			mMainThreadHandler.removeMessages(MainThreadHandlerCommand.MSG_DELAY_LOGIN.ordinal());
			Message msg = mMainThreadHandler.obtainMessage(MainThreadHandlerCommand.MSG_DELAY_LOGIN.ordinal());
			// The bundle travels in the message data and comes back through getData in the
			// handler.
			msg.setData(bundle);
			mMainThreadHandler.sendMessageDelayed(msg, DELAY_LOGIN_MILISECOND);
		}
	}

	/**
	 * Shared cleanup for registration failure. It drops the push bundle, releases the push wake
	 * lock if it was requested, hides the dialog, and turns a pending dial into an error popup
	 * before discarding it.
	 */
	private void doOnDeregisteredOrLoginFailure()
	{
		if (mPushCallBundle != null)
		{
			Log.d(TAG, "Attempted pushCall receive FAILED. Discarding push call bundle!");
			mPushCallBundle = null;
		}
		if(mWakeLockAcquiredForPushLogin) {
			Log.d(TAG, "wake lock was acquired for pushcall login. releasing");
			acquireWakeLockForPushLogin(false);
		}
		hideVoipRegisteringProgressDialog();
		if (mScheduledCallTask != null) {
			Log.d(TAG, "Attempted outgoing call FAILED. Discarding scheduled call Task!");
			Context context = ApplicationClass.getInstance();
			// The popup is created from the application context, since no activity is at hand
			// here.
			ElvavoPopupActivity.createPopUp(context, 100,
					context.getString(R.string.ERROR),
					context.getString(R.string.block_ongoing_call));
			mScheduledCallTask = null;
		}
	}

	public void logout()
	{
		Log.i(TAG, "logout from IMS");
		// Pending dial and push work are cleared before logging out, so neither runs against a
		// registration that is going away.
		requestCallZygoteAbortion();
		if (mVoipRegister != null)
			mVoipRegister.logout();
	}

	public VoipRegister.RegisterListener.RegistrationState getRegisterationState()
	{
		if(mVoipRegister != null)
			return mVoipRegister.getRegistrationState();
		// Before the service connects, or after it disconnects, the state reads as NOT_REGISTERED.
		return VoipRegister.RegisterListener.RegistrationState.NOT_REGISTERED;
	}

	/**
	 * The dialog needs a live MainActivity; without one no dialog is shown, but the dial still
	 * waits for login. The dialog is indeterminate and cannot be cancelled by the user.
	 */
	private void showVoipRegisteringProgressDialog()
	{
		if(mVoipRegisterProgressDialog != null && mVoipRegisterProgressDialog.isShowing())
			Log.e(TAG, "Another request for showing registration dialog while we are already showing");

		Activity activity = MainActivity.getInstance();
		if(activity == null)
			Log.d(TAG, "Activity is null. Not displaying Dialog");
		else {
			String title = activity.getResources().getString(R.string.elvavo_app_name);
			String msg = activity.getResources().getString(R.string.register_msg);
			mVoipRegisterProgressDialog = ProgressDialog.show(activity, title, msg, true, false);
		}
	}

	/**
	 * Dismissal errors with IllegalArgumentException are only logged, and the reference is cleared
	 * either way, so a repeated hide is harmless.
	 */
	private void hideVoipRegisteringProgressDialog()
	{
		if (mVoipRegisterProgressDialog != null && mVoipRegisterProgressDialog.isShowing())
			try {
				mVoipRegisterProgressDialog.dismiss();
			}catch(IllegalArgumentException e) {
				Log.e(TAG, "", e);
			}
		mVoipRegisterProgressDialog = null;
	}

	/**
	 * Both notification methods delegate to the service binder and only log when the service is
	 * not connected.
	 */
	protected void hideNotifications()
	{
		if (mSdkBinder != null)
			mSdkBinder.stopForeground(true);
		else
			Log.e(TAG, "HideNotification sDKBinder Null");
	}

	protected void showNotification(int callNotificationId, Notification notification)
	{
		if(mSdkBinder != null)
		    mSdkBinder.startForeground(callNotificationId, notification);
		else
		    Log.e(TAG, "This shouldn't happen!!!");
	}

	/**
	 * A push call drops any pending dial and stops the deregister timer, so logout cannot fire
	 * mid-login. It holds the push wake lock for up to 10 s and keeps the bundle until the
	 * registration outcome clears it.
	 */
	public void onInComingPushCall(Bundle bundle)
	{
		Log.d(TAG, "onInComingPushCall");

		mScheduledCallTask = null;	// Cancel any outgoing call if any
		stopDeregisterTimer();
		acquireWakeLockForPushLogin(true);
		mPushCallBundle = bundle;
		loginWhenServicesReady(bundle);
	}

	
	private class MainThreadHandler extends Handler
	{
		/**
		 * Tone counter: outgoing ringing on an ONNET or SOCIAL call sets it to 1, and register
		 * changes, connects, disconnects and errors decrement it. After every message, 1 plays the
		 * calling tone and 0 stops it and resets to -1. For example, ringing gives 1 and plays; a
		 * connect gives 0, stops, and becomes -1.
		 */
		int mShouldPlayCallingRingTone = -1;

		public MainThreadHandler(Looper mainLooper)
		{
			super(mainLooper);
		}

		@Override
		public void handleMessage(android.os.Message msg)
		{
			Log.d(TAG, "handleMessage. Msg.what -> " + msg.what);

			// msg.what must be an ordinal of MainThreadHandlerCommand; any other value throws
			// ArrayIndexOutOfBoundsException here.
			switch (MainThreadHandlerCommand.values()[msg.what])
			{
				case VREG_STATE_CHANGED:
				{
					// Turns the ordinal sent by MVoipRegistrationListener back into the enum
					// constant.
					VoipRegister.RegisterListener.RegistrationState state = VoipRegister.RegisterListener.RegistrationState.values()[(Integer) msg.obj];

					mShouldPlayCallingRingTone--;

					onVoipRegistrationStateChanged(state);

					break;
				}
				case MSG_DELAY_LOGIN:
				{
					Log.d(TAG, "handler -> MSG_DELAY_LOGIN");
					Bundle bundle = msg.getData();
					loginWhenServicesReady(bundle);
					break;
				}
				case MSG_INCOMMING_CALL:
				{
					Log.d(TAG, "handler -> MSG_INCOMMING_CALL");
					Session imComingSession = (Session) msg.obj;
					doOnIncomingCall(imComingSession);
					break;
				}
				case VOIPS_CONNECTED:
				{
					Log.d(TAG, "handler -> VOIPS_CONNECTED");
					Session connectedSession = (Session) msg.obj;
					mShouldPlayCallingRingTone--;
					doVoipConnectedToFS(connectedSession);
					break;
				}
				case VOIPS_DISCONNECTED:
				{
					Log.d(TAG, "handler -> VOIPS_DISCONNECTED");
					Session disconnectedSession = (Session) msg.obj;
					// The tracked session is looked up by id. An unknown id gives null, which
					// doVoipSessionDisconnected only logs, though its wake lock and timer checks
					// still run.
					doVoipSessionDisconnected(mAliveSessionCalls.get(disconnectedSession.getSessionId()));
					mShouldPlayCallingRingTone--;
					break;
				}
				// For local ring back
				case VOIPS_LOCAL_RINGBACK:
				{
					Log.d(TAG, "handler -> VOIPS_LOCAL_RINGBACK");
					Session phoneCall = (Session) msg.obj;
					doVoipOutGoingIsRinging(phoneCall);
					break;
				}
				case VOIPS_OUT_CALLING:
				{
					// Out calling or server ringback
					Log.d(TAG, "handler -> VOIPS_SERVER_RINGBACK");
					Session phoneCall = (Session) msg.obj;
					doVoipOutGoingIsRinging(phoneCall);
					// Ringing is forwarded to the phone even for a null session, but only a
					// non-null ONNET or SOCIAL session arms the calling tone.
					if (phoneCall != null)
					{
						// Only play the calling tone for onnet
						// and social calls
						if (phoneCall.getSessionType() == Session.SessionType.ONNET
								|| phoneCall.getSessionType() == Session.SessionType.SOCIAL)
							mShouldPlayCallingRingTone = 1;
					}
					break;
				}
				case VOIPS_ERROR:
				{
					Log.e(TAG, "handler -> VOIPS_ERROR");
					Session errorSession = (Session) msg.obj;
					Log.e(TAG, "VOIPS_ERROR" + errorSession);
					doVoipSessionDisconnected(mAliveSessionCalls.get(errorSession.getSessionId()));
					mShouldPlayCallingRingTone--;
					break;
				}
				case VOIPS_HOLD_ON_RECEIVER:
				{
					Log.d(TAG, "handler -> VOIPS_HOLD_ON_RECEIVER");
					Session holdOnReceiverSession = (Session) msg.obj;
					doVoipHoldOn(holdOnReceiverSession);
					break;
				}
				case VOIPS_HOLD_ON_SENDER:
				{
					Log.d(TAG, "handler -> HOLD_ON_SENDER");
					Session holdOnSenderSession = (Session) msg.obj;
					doVoipHoldOn(holdOnSenderSession);
					break;
				}
				case VOIPS_HOLD_OFF_RECEIVER:
				{
					Log.d(TAG, "handler -> VOIPS_HOLD_OFF_RECEIVER");
					Session holdOffReceiverSession = (Session) msg.obj;
					doVoipHoldOff(holdOffReceiverSession);
					break;
				}
				case VOIPS_HOLD_OFF_SENDER:
				{
					Log.d(TAG, "handler -> MSG_HOLD_OFF_SENDER");
					Session holdOffSenderSession = (Session) msg.obj;
					doVoipHoldOff(holdOffSenderSession);
					break;
				}
				default:
				{
					Log.e(TAG, "handler -> WTF");
				}
			}

			// Runs after every message, so a decrement from any case can stop the tone.
			if (mShouldPlayCallingRingTone == 1)
			{
				Log.d(TAG, "play calling tone");
				SoundManager.getInstance().playCallingTone();
			}
			else if (mShouldPlayCallingRingTone == 0)
			{
				Log.d(TAG, "stop calling tone");
				mShouldPlayCallingRingTone = -1;
				SoundManager.getInstance().stopCallingTone();
			}
		}
	}

	/**
	 * The deregister timer is stopped, pending work is cleared, the call wake lock is held and the
	 * session is tracked before the accept-or-reject decision. A rejected session stays in
	 * mAliveSessionCalls; only the disconnect or error path removes it.
	 */
	private void doOnIncomingCall(Session imComingSession)
	{
		Log.d(TAG, "onIncomingCall");

		stopDeregisterTimer();
		requestCallZygoteAbortion();
		acquireWakeLockForCall(true);
		mAliveSessionCalls.put(imComingSession.getSessionId(), imComingSession);
		VOIPPhoneManager phone = mCallManager.getPhone();
		boolean phoneIsBusy = mCallManager.isPhoneBusy();
		// The block check uses the caller's number or JID joined with "@" and the current user's
		// domain.
		boolean userIsBlocked = ManagedObjectFactory.UserProfile.isBlocked(imComingSession.getNumberOrJid() + "@" + SystemTools.getDomainFromCurrentUser());
		if (phoneIsBusy || userIsBlocked || phone == null)
		{
			if(phoneIsBusy)
				Log.d(TAG, "Rejecting call. Phone is busy");
			if(userIsBlocked)
				Log.d(TAG, "Rejecting call. User Is blocked");
			if(phone == null)
				Log.wtf("VOIPPhoneManager is null!!");
			requestTerminateCall(imComingSession);
		}
		else
		{
			// Audio priority is gained before the phone takes the call; takeCall gets true here
			// and false for outgoing dials.
			SoundManager.getInstance().gainAudioPriorityForCall(true);
			phone.takeCall(imComingSession, true);
		}
	}

	/**
	 * Cleans up after a disconnect or error. A null session is only logged, but the wake lock,
	 * timer, audio and log steps below still run.
	 */
	public void doVoipSessionDisconnected(Session session)
	{
		if (session == null)
			Log.e(TAG, "VOIPSessionManager: Session is null");
		else
		{
			Log.d(TAG, "onDisconnected. Response Code: " + session.getResponseCode()
					+ " Warning:" + session.getWarning()
					+ " Call Command Error:" + session.getCallCommandError()
					+ " Session reject type:" + session.getRejectType());

			SoundManager.getInstance().gainAudioPriorityForCall(false);
			int sessionId = session.getSessionId();
			// A session already removed is only logged, so duplicate disconnect reports are
			// tolerated.
			if (mAliveSessionCalls.indexOfKey(sessionId) >= 0)
			{
				Log.d(TAG, "Removing from aliveSessionCalls " + session);
				mAliveSessionCalls.remove(sessionId);
			}
			else
			{
				Log.e(TAG, "Already Removed !!" + session);
			}

			VOIPPhoneManager phone = mCallManager.getPhone();
			if (phone == null)
			{
				Log.wtf("VOIPPhoneManager is null!!!");
			}
			else
			{
				phone.onDisconnected(session);
			}
		}

		// If there is no active call then we should release the wake locks
		if(mAliveSessionCalls.size() == 0) {
			// Both locks are non-reference-counted, so one release each frees them, and the
			// deregister countdown starts once no live session is left.
			acquireWakeLockForPushLogin(false);
			acquireWakeLockForCall(false);
			startDeregisterTimer();
		}
		else
			Log.e(TAG, "we still have active call session");

		// Release audio resources in case they are still held by the call
		SoundManager.getInstance().resetAudioState();

		// If Auto Call log mode is enabled
		if(DebugUtils.getAutoCallLogMode()) {
			Log.d(TAG,  "sending logs");
			// When auto call log mode is on, the error log is zipped and uploaded after every
			// call.
			ErrorReporter.getInstance().zipAndFTPErrorLog(null, true);
		}
	}

	/**
	 * REGISTERED clears the push bundle, hides the dialog and runs any pending dial.
	 * NOT_REGISTERED reports the failure and runs the shared cleanup; other states such as
	 * REGISTERING change nothing.
	 */
	private void onVoipRegistrationStateChanged(VoipRegister.RegisterListener.RegistrationState state)
	{
		switch (state)
		{
			case REGISTERED:
				if (mPushCallBundle != null)
				{
					Log.d(TAG, "Login Success for incomingPushCall bundle");
					mPushCallBundle = null;
				}
				hideVoipRegisteringProgressDialog();
	
				if (mScheduledCallTask != null)
				{
					Log.d(TAG, "posting scheduled call");
					// The task is posted rather than run, so it executes after the current
					// message; it checks registration and busy state again itself.
					mMainThreadHandler.post(mScheduledCallTask);
				}
				break;
			case NOT_REGISTERED:
				GoogleAnalyticsManager.getGoogleAnalyticsManager(mApplicationContext).sendEvent(GoogleAnalyticsEventCatagories.VoiceCall.SingleEvents.SBCRegistrationFailure, 1L);
				// The second hide inside doOnDeregisteredOrLoginFailure finds the dialog reference
				// already null and does nothing.
				hideVoipRegisteringProgressDialog();
				doOnDeregisteredOrLoginFailure();
				break;
			default:
				break;
		}
	}

	/**
	 * When the native phone is busy, the newly connected VOIP call is put on hold instead of
	 * reported through onConnected.
	 */
	private void doVoipConnectedToFS(Session session)
	{
		Log.d(TAG, "doVoipConnectedToFS");
		VOIPPhoneManager phone = mCallManager.getPhone();
		if (phone == null)
		{
			Log.wtf("VOIPPhoneManager is null!!");
		}
		else
		{
			SoundManager.getInstance().playConnected();
			if(mCallManager.isNativePhoneBusy()) {
				phone.toggleHold(phone.getActivePhoneCall(), true, true, true);
		    }
			else
				phone.onConnected(session);
		}
	}

	/**
	 * Shared by local ringback and out-calling or server ringback; the session may be null from
	 * the OUT_CALLING lookup.
	 */
	private void doVoipOutGoingIsRinging(Session session)
	{
		Log.d(TAG, "doVoipOutGoingIsRinging");
			VOIPPhoneManager phone = mCallManager.getPhone();
			if (phone == null)
			{
				Log.wtf("VOIPPhoneManager is null!!");
			}
			else
			{
				mCallManager.getPhone().onOutgoingRinging(session);
			}
	}

	/**
	 * Hold-on gives up the call's audio priority and hold-off regains it; both then tell the phone
	 * that the hold state changed.
	 */
	private void doVoipHoldOn(Session session)
	{
		Log.d(TAG, "doVoipHoldOn" + session);
		SoundManager.getInstance().gainAudioPriorityForCall(false);

		VOIPPhoneManager phone = mCallManager.getPhone();
		if (phone == null)
		{
			Log.wtf("VOIPPhoneManager is null!!");
		}
		else
		{
			mCallManager.getPhone().onHoldChanged(session);
		}
	}

	private void doVoipHoldOff(Session session)
	{
		Log.d(TAG, "doVoipHoldOff" + session);
		SoundManager.getInstance().gainAudioPriorityForCall(true);

		VOIPPhoneManager phone = mCallManager.getPhone();
		if (phone == null)
		{
			Log.wtf("VOIPPhoneManager is null!!");
		}
		else
		{
			mCallManager.getPhone().onHoldChanged(session);
		}
	}

	/**
	 * requestSFX calls complete after playback stops, and calls error at once when another effect
	 * is still playing.
	 */
	public interface SFXCallback 
	{
		public void complete();
		public void error();
	}

	/**
	 * Immutable dial request passed to requestDialOut; number must be non-empty, and sessionType
	 * decides between a social and a normal session.
	 */
	protected static class CalleeInfo {
		public final String number;
		public final Session.SessionType sessionType;
		public final String theme;
		public final SocialNetworkType socialType;
		public final String socialId;
		public final String socialName;

		protected CalleeInfo(String number, Session.SessionType sessionType, String theme, SocialNetworkType socialType, String socialId, String socialName) {
			this.number = number;
			this.sessionType = sessionType;
			this.theme = theme;
			this.socialType = socialType;
			this.socialId = socialId;
			this.socialName = socialName;
		}
	}

	/**
	 * These media calls go straight to the media engine with no null check, so they need the
	 * service to be connected.
	 */
	protected boolean isMuted(Session session) {
		return mMediaEngine.getMute(session.getSessionId());
	}

	protected boolean isOnSpeaker() {
		return mMediaEngine.getSpeakerState();
	}

	/**
	 * A dial is refused while a push login or another dial is pending, or when the number is
	 * empty. Otherwise it runs at once if registered; if not, the task waits for registration
	 * while a progress dialog shows and a login starts.
	 */
	protected void requestDialOut(final CalleeInfo calleeInfo) {
		Log.d(TAG, "requestDialOut number=" + calleeInfo.number
				+ ", type=" + calleeInfo.sessionType
				+ ", theme=" + calleeInfo.theme);

		if(mPushCallBundle != null) {
			Log.e(TAG, "SessionManager is busy processing incoming call.");
			return;
		}

		final ApplicationClass appClass = ApplicationClass.getInstance();

		// The connection is looked up here only to log its absence.
		final IElvavoConnect maaiiconnect = appClass == null ? null : appClass.getElvavoConnect();
		if (maaiiconnect == null)
			Log.e(TAG, "maaiiconnect is null");

		if (mScheduledCallTask != null)
		{
			Log.e(TAG, "SessionManager is busy processing outgoing call");
			return;
		}
		else if (TextUtils.isEmpty(calleeInfo.number))
		{
			Log.e(TAG, "[c] VoipService number null!");
			return;
		}

		// Cancel deregister time
		stopDeregisterTimer();
		// The task checks registration and busy state again because it may run after a login.
		// Every exit of the task clears mScheduledCallTask.
		mScheduledCallTask = new Runnable()
		{
			@Override
			public void run()
			{
				if ( !mVoipRegister.isRegistered())
				{
					Log.d(TAG, "VOIP Registration state == not registered! Cancelling call!");
					mScheduledCallTask = null;
					Context context = appClass;
					if(context == null) {
						Log.wtf("Cannot create a pop up as Application Class is null!!!");
						return;
					}
					ElvavoPopupActivity.createPopUp(context, 100,
							context.getString(R.string.ERROR),
							context.getString( R.string.block_ongoing_call));
					return;
				}

				// A native call or an incoming push may have arrived while the login was running,
				// so the dial is dropped in either case.
				if (mCallManager.isNativePhoneBusy() || mPushCallBundle != null){
					Log.d(TAG, "We\'re suddenly busy! Cancelling call!");
					mScheduledCallTask = null;

					// Restart the deregister timer unless a VOIP call is in progress
					if (!mCallManager.isVOIPPhoneBusy())
						startDeregisterTimer();
					return;
				}

				String theme = ElvavoRingerUtils.getAbbreviatedTheme(calleeInfo.theme);
				String username = ElvavoDatabase.User.getUserProfile().getName();

				Session session = null;
				// Social sessions take the display name and id from the stored Facebook fields and
				// pass "FACEBOOK" as the network.
				if (calleeInfo.sessionType == Session.SessionType.SOCIAL) {
					String social_name = ElvavoDatabase.Social.FacebookName.value();
					String social_uid = ElvavoDatabase.Social.FacebookId.value();
					session = mSdkSessionManager.createSocialSession(username, calleeInfo.number, "FACEBOOK", social_uid, social_name, theme);
				}
				else {
					session = mSdkSessionManager.createNormalSession(username, calleeInfo.number, calleeInfo.sessionType, theme);
				}

				// Without a session nothing is tracked, so the task clears itself and stops the
				// deregister timer.
				if (session == null) {
					Log.e(TAG, "dial error : session is null");
					mScheduledCallTask = null;
					stopDeregisterTimer();
					return;
				}

				session.setVoIPSessionListener(mVoIPSessionListener);
				// The session is tracked before call(), so the OUT_CALLING lookup by id in the
				// listener can find it.
				mAliveSessionCalls.put(session.getSessionId(), session);

				Log.d(TAG, "Session State before call command " + session.getState());
				// A failed call command is only logged; the session is still handed to the phone
				// below.
				boolean res = session.call();
				if (!res) {
					Log.e(TAG, "call command hangup fail, session.getCallCommandError() : " + session.getCallCommandError());
				}
				Log.d(TAG, "Session State after call command " + session.getState());
				SoundManager.getInstance().gainAudioPriorityForCall(true);
				VOIPPhoneManager phone = mCallManager.getPhone();
				if (phone == null) {
					Log.wtf("VOIPPhoneManager is null!!!");
				}
				else {
					phone.takeCall(session, false);
				}
				mScheduledCallTask = null;
			}
		};

		// When already registered, the task runs synchronously on the caller's thread.
		if (mVoipRegister != null && mVoipRegister.isRegistered()) {
			mScheduledCallTask.run();
		}
		else {
			Log.d(TAG, "not yet registered.");
			showVoipRegisteringProgressDialog();
			loginWhenServicesReady(null);
		}
	}

	/**
	 * Clears both pending markers. It is used on disconnect, error, incoming call and logout.
	 */
	protected void requestCallZygoteAbortion()
	{
		mScheduledCallTask = null;
		mPushCallBundle = null;
	}

	protected void requestMuteCall(boolean state) {
		Log.d(TAG, "requestMuteCall " + state);
		mMediaEngine.setMute(state);
	}

	protected void requestSpeakerCall(boolean state) {
		Log.d(TAG, "requestSpeakerCall with state: " + state);
		mMediaEngine.setSpeaker(state);
	}
	
	protected boolean requestAcceptCall(Session session) {
		Log.d(TAG, "VOIPSessionManager requestAcceptCall " + session.getSessionId());

		// The result is returned unchanged; on failure the SDK's call-command error is logged.
		boolean res = session.accept();
		if (!res)
		{
			Log.e(TAG, "call command hangup fail, session.getCallCommandError() : " + session.getCallCommandError());
		}
		return res;
	}
	
	/**
	 * Hold requests caused by a native call use holdOnNative instead of holdOn; releasing a hold
	 * uses holdOff in both cases.
	 */
	protected boolean requestToggleHoldCall(Session session, boolean hold, boolean fromNativeCall) {
		boolean res;
		if (hold) {
			Log.d(TAG, "request hold ON for " + session.getSessionId() + " from native call: " + fromNativeCall);
			if(fromNativeCall)
				res = session.holdOnNative();
			else
				res = session.holdOn();
		}
		else {
			Log.d(TAG, "request hold OFF for " + session.getSessionId() + " from native call: " + fromNativeCall);
			res = session.holdOff();
		}

		if (!res)
		{
			Log.e(TAG, "call command hangup fail, session.getCallCommandError() : " + session.getCallCommandError());
		}

		return res;
	}

	protected boolean requestTerminateCall(Session session) {
		
		Log.d(TAG, "requestTerminateCall " + session.getSessionId() + ". Current status: " +  session.getState());

		boolean res;
		// An unanswered incoming session is rejected as busy-here; any other state ends with bye
		// and a normal reject type.
		if (session.getState() == Session.State.INCOMING_CALL) {
			Log.d(TAG, "Command: Session.Command.REJECT \nRejectType: == busy_here");
			session.setRejectType(Session.Reject.BUSY_HERE);
			res = session.reject();
		}
		else {
			Log.d(TAG, "reject Type" + " == normal");
			session.setRejectType(Session.Reject.NORMAL);
			res = session.bye();
		}

		if (!res) {
			Log.e(TAG, "call command hangup fail, session.getCallCommandError() : " + session.getCallCommandError());
		}

		return res;
	}
	
	protected void requestDTMF(String tone) {
		Log.d(TAG, "requestDTMF tone: " + tone);
		mMediaEngine.sendDTMF(tone);
	}
	
	/**
	 * Only one effect plays at a time. Remote playback starts first, then local playback after
	 * min(300, duration) ms: a 1000 ms effect waits 300, a 200 ms one waits 200. A countdown of
	 * the full duration then stops both.
	 */
	protected void requestSFX(final String file, final long duration, final SFXCallback callback) {
		Log.d(TAG, "request SFx. File: " + file + " Duration: " + duration);

		if (mSfxStopCounter != null)
		{
			Log.d(TAG, "Still busy playing last sfx. Ignoring");
			if(callback != null)
				callback.error();
			return;
		}

		// The tick interval equals the duration, so effectively only onFinish matters.
		mSfxStopCounter = new SFXCountDownTimer(duration, duration, callback);
		ElvavoServiceExecutor.submit(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "start Remote File playback");
				mMediaEngine.startFilePlayback(file, true, 16000, false);

				/**
				 * Delay is needed to make sure the other end receive the
				 * sfx first before we stop our playback
				 */
				int waitTime = (int) Math.min(300, duration);
				Log.d(TAG, "wait for " + waitTime);

				long sleepTime = waitTime;
				// An interrupted sleep is only logged, and local playback still starts, just
				// earlier.
				try { Thread.sleep(sleepTime); } catch (InterruptedException e) { Log.e(TAG, "requestSFX: Who interrupted my Sleep!!"); }

				Log.d(TAG, "start local playback");
				mMediaEngine.startFilePlayback(file, false, 16000, false);

				Log.d(TAG, "start timer");
				/**
				 * Use a timer to stop playback, as no playback finish
				 * signal may arrive
				 */
				mSfxStopCounter.start();
			}
		});
	}

	/**
	 * Restarting replaces any running timer. It fires once, 10 s later, and the Timer's own thread
	 * hands the work to the main thread, where a stopped or replaced timer is ignored.
	 */
	private void startDeregisterTimer()
	{
		if (mDeregisterTimer != null)
			mDeregisterTimer.cancel();
		mDeregisterTimer = new Timer();
		mDeregisterTimer.schedule(new DeregisterTimer(), 10 * 1000);
	}

	/**
	 * After this, onDeregisterTimerFire cannot run until startDeregisterTimer is called again,
	 * because the pending task's timer no longer matches the field.
	 */
	private void stopDeregisterTimer()
	{
		if (mDeregisterTimer != null)
			mDeregisterTimer.cancel();
		mDeregisterTimer = null;
	}
	
	
	private class DeregisterTimer  extends TimerTask
	{
		/**
		 * Captured at construction, which startDeregisterTimer does right after assigning the new
		 * Timer, so each task identifies its own timer.
		 */
		private final Timer mTimer = mDeregisterTimer;

		@Override
		public void run() {
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mDeregisterTimer == mTimer)
						onDeregisterTimerFire();
				}
			});
		}
	}
	
	/**
	 * A pending call or an ongoing REGISTERING state restarts the 10 s timer. Otherwise the app
	 * logs out when in the background, or rechecks in 10 s when in the foreground.
	 */
	private void onDeregisterTimerFire()
	{
		Log.d(TAG, "MDeregisterTimer onFinish()");

		if (hasPendingCall())
		{
			Log.i(TAG, "MDeregisterTimer will retry because it is has pending call");
			startDeregisterTimer();
		}
		else
		{
			// Do not disconnect when we are still at Registering state.
			com.qualador.service.VoipRegister.RegisterListener.RegistrationState state = 
				getRegisterationState();

			if (state == com.qualador.service.VoipRegister.RegisterListener.RegistrationState.REGISTERING) {
				Log.i(TAG, "MDeregisterTimer will retry because it is registering");
				startDeregisterTimer();
			} else {
				if(!ApplicationClass.getInstance().getElvavoConnect().getApplicationDaemon().isAppRunningOnForeground())
				{
					Log.i(TAG, "MDeregisterTimer cancelled as the app is in background");
					logout();
				}
				else {
					// App is in foreground; keep the connection and check again later
					startDeregisterTimer();
				}
			}
		}
	}

	/**
	 * Ordinals of these constants serve as Message.what values, and the handler indexes values()
	 * with them.
	 */
	private static enum MainThreadHandlerCommand
	{
		MSG_DELAY_LOGIN, VOIPS_CONNECTED, VOIPS_DISCONNECTED, MSG_INCOMMING_CALL, VOIPS_OUT_CALLING,
		VOIPS_HOLD_ON_RECEIVER, VOIPS_HOLD_ON_SENDER, VOIPS_HOLD_OFF_RECEIVER, VOIPS_HOLD_OFF_SENDER, VOIPS_LOCAL_RINGBACK, VOIPS_ERROR, VREG_STATE_CHANGED
	};

	/**
	 * Stops file playback when its single countdown ends, then releases the next requestSFX and
	 * signals completion.
	 */
	private class SFXCountDownTimer extends CountDownTimer
	{
		private SFXCallback mCallBack;

		public SFXCountDownTimer(long millisInFuture, long countDownInterval, SFXCallback callback)
		{
			super(millisInFuture, countDownInterval);
			Log.d(TAG, "new ContDownTimer " + millisInFuture + " " + countDownInterval);
			mCallBack = callback;
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
		}

		@Override
		public void onFinish()
		{
			Log.d(TAG, "sfx CountDown complete");
			Log.d(TAG, "stop playback");
			mMediaEngine.stopFilePlayback();

			ElvavoServiceExecutor.post(new Runnable()
			{
				@Override
				public void run()
				{
					Log.d(TAG, "operationComplete");
					// Cleared on the executor before the callback, so the callback itself may
					// start a new effect.
					mSfxStopCounter = null;
					if (mCallBack != null)
						mCallBack.complete();
				}
			});
		}
	}
}
