/*
 * Serves as the base of a SIP voice engine wrapper: subclasses implement the call, registration,
 * playback and media operations declared abstract here, while this class owns the listener
 * delegates, the native-to-local state map, device info setup and speakerphone control. A static
 * block loads the native libraries once, when the class is initialized, and records success in
 * sEngineInitialized. sipSetActivityAndCreateTsm must run before the audio helpers, because
 * getAudioManager reads the context it stores. getDeviceInfo fills a cached CElvavoDeviceInfo,
 * which clearDeviceInfo discards.
 */
package com.elvavo.engine.jni.wrap;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.engine.jni.CElvavoDeviceInfo;
import com.elvavo.engine.jni.CElvavoSipAudioOutType;
import com.elvavo.engine.jni.CElvavoSipEngineState;
import com.elvavo.engine.jni._ElvavoSipEngine;
import com.elvavo.engine.jni.map_string_string;
import com.elvavo.engine.sip.ElvavoSipAudioOutputType;
import com.elvavo.engine.sip.ElvavoSipLocalState;
import com.elvavo.engine.webrtc.jni.NativeWebRtcContextRegistry;
import com.qualador.service.NetworkUtils;
import com.spiritdsp.tsm.TSM_factory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class SipEngine {

	private static final String TAG = "SipEngine";
	protected static final String KEY_CALL_TO_URI = "KCallToURI";

	/**
	 * Set by sipSetActivityAndCreateTsm; until then getAudioManager returns null and the
	 * speakerphone methods only log.
	 */
	private Context mContext;
	/**
	 * Kept here only for log output; the activity itself is handed to TSM_factory.createTSM.
	 */
	private Activity mActivity;
	protected ElvavoSipCallStateDelegate mCall;
	protected ElvavoSipRegStateDelegate mRegist;
	protected ElvavoEngineLifecycleDelegateWrapper mLifecycleDelegate;
	protected ElvavoMediaDelegateWrapper mMediaDelegate;
	/**
	 * Cached by getDeviceInfo and reused across calls until clearDeviceInfo sets it back to null.
	 */
	private CElvavoDeviceInfo mDeviceInfo;
	private NativeWebRtcContextRegistry mContextRegistry = null;
	private HashMap<CElvavoSipEngineState, ElvavoSipLocalState> mStateMap;
	/**
	 * Stays false if the static library load throws; isEngineInitialized reports this flag.
	 */
	protected static boolean sEngineInitialized = false;

	static {
		// Catching Throwable also covers Errors, so a failed load is logged instead of making
		// class initialization fail.
		try {
			ElvavoSipCommonUtil.loadElvavoAndSpiritLibrary();
			sEngineInitialized = true;
		} catch (Throwable e) {
			Log.i(TAG, "Failed initializing Voice libraries", e);
		}
	}

	/**
	 * Call and registration listeners live in these per-instance delegates, whereas media playback
	 * delegates go through static methods of ElvavoSipCallBackCenter.
	 */
	protected SipEngine() {
		mCall = new ElvavoSipCallStateDelegate();
		mRegist = new ElvavoSipRegStateDelegate();
		mLifecycleDelegate = new ElvavoEngineLifecycleDelegateWrapper();
		mMediaDelegate = new ElvavoMediaDelegateWrapper();
	}

	public static boolean isEngineInitialized()
	{
		return sEngineInitialized;
	}
	
	public static void logOpen(boolean open) {
		_ElvavoSipEngine.logOpen(open);
	}

	/**
	 * Encodes a flag as the string the engine parameters use, for example true gives "1" and false
	 * gives "0".
	 */
	protected String getBooleanStr(boolean mute) {
		return mute ? "1" : "0";
	}

	/**
	 * Returns "" for a null or empty name and when encoding throws; otherwise Base64 of the
	 * default-charset bytes, trimmed because Base64.DEFAULT ends with a line break, so "ab" gives
	 * "YWI=".
	 */
	protected String getBase64EncodeProfileName(String profileName) {
		String str64 = "";
		if (!TextUtils.isEmpty(profileName)) {
			try {
				str64 = Base64.encodeToString(profileName.getBytes(), Base64.DEFAULT).trim();
			} catch (Exception e) {
				Log.e("Failed to encode bytes with base64 to string" + e.getLocalizedMessage());
			}
		}
		return str64;
	}

	/**
	 * The answer comes from the single engine state returned by sipGetEngineState; sessionID does
	 * not enter into it, and a null state gives false.
	 */
	public boolean isHolding(int sessionID) {
		boolean isHold = false;
		ElvavoSipLocalState state = sipGetEngineState();
		if (state != null) {
			isHold = state.equals(ElvavoSipLocalState.HOLD);
		}
		return isHold;
	}

	/**
	 * Built on the first call and reused afterwards; it has eight entries, and a native state
	 * without an entry looks up to null.
	 */
	protected HashMap<CElvavoSipEngineState, ElvavoSipLocalState> getStateMap() {
		if (mStateMap == null) {
			mStateMap = new HashMap<CElvavoSipEngineState, ElvavoSipLocalState>();
			mStateMap.put(CElvavoSipEngineState.CElvavoSipEngine_UN_INIT, ElvavoSipLocalState.UNINIT);
			mStateMap.put(CElvavoSipEngineState.CElvavoSipEngine_INIT, ElvavoSipLocalState.INIT);
			mStateMap.put(CElvavoSipEngineState.CElvavoSipEngine_REGING, ElvavoSipLocalState.REGISTING);
			mStateMap.put(CElvavoSipEngineState.CElvavoSipEngine_REG, ElvavoSipLocalState.REGIST);
			mStateMap.put(CElvavoSipEngineState.CElvavoSipEngine_TALKING, ElvavoSipLocalState.TALKING);
			mStateMap.put(CElvavoSipEngineState.CElvavoSipEngine_CALLING, ElvavoSipLocalState.CALLING);
			mStateMap.put(CElvavoSipEngineState.CElvavoSipEngine_CALLCOMING, ElvavoSipLocalState.COMING_IN_CALL);
			mStateMap.put(CElvavoSipEngineState.CElvavoSipEngine_HOLD, ElvavoSipLocalState.HOLD);
		}
		return mStateMap;
	}

	/**
	 * The next getDeviceInfo call then builds a new CElvavoDeviceInfo.
	 */
	protected void clearDeviceInfo() {
		mDeviceInfo = null;
	}

	/**
	 * Returns the cached info filled with the current IP and the sipData directory, or null when
	 * no IP is found or the files path is empty; the IP is written into the cache before the path
	 * check, so it stays there even when that check fails.
	 */
	protected CElvavoDeviceInfo getDeviceInfo(Context context) {
		CElvavoDeviceInfo info = null;
		if (mDeviceInfo == null) {
			mDeviceInfo = new CElvavoDeviceInfo();
		}

		Log.i(TAG, "getDeviceInfo, context: " + context + ", activity context:" + mActivity + ", application context: " + mContext);
		String ip = NetworkUtils.getCurrentIpAddress(context);
		if (TextUtils.isEmpty(ip)) {
			map_string_string deviceinfo = new map_string_string();
			deviceinfo.set("Error", "can not get IP address.");
			Log.e(TAG, "Cannot get ip address with context: " + context);
		} else {

			Log.i(TAG, "setLocalIp, ip=" + ip);
			mDeviceInfo.setM_localIp(ip);
			// For a files directory F the root path becomes F/sipData.
			String sdkDataPath = context.getFilesDir().getAbsolutePath();
			if (Strings.isNullOrEmpty(sdkDataPath)) {
				Log.e(TAG, "cannot get the path with context.getFilesDir():" + sdkDataPath);
			} else {
				sdkDataPath += "/sipData";
				File file = new File(sdkDataPath);
				// Creates the directory, with any missing parents, when it does not exist yet.
				if (!file.exists() || !file.isDirectory()) {
					file.mkdirs();
				}
				mDeviceInfo.setM_elvavoSDKRootPath(sdkDataPath);
				Log.i(TAG, "sdkDataPath   ***********Elvavo DeviceInfo************  " + sdkDataPath);
				// Only this branch returns the info; both failure branches return null.
				info = mDeviceInfo;
			}
		}

		return info;
	}

	public abstract void updateDeviceInfo(Context context);

	public abstract void sipSetVoiceParam(boolean enableEchoCancel, boolean enableNoiseSuppression, boolean enableAgc);

	public abstract void sipClearElvavoSipEngine();

	public abstract boolean isPushConnection();

	public abstract void sipClearElvavoSipEngine(boolean needReset);

	public abstract void sipEnableICE(boolean enabled);

	public abstract ElvavoSipLocalState sipGetEngineState();

	public abstract void sipAnswerCall(final int sessionID);

	public abstract void sipSwitchHold(int sessionID);

	public abstract void sipRejectCall(int sessionID);

	public abstract void sipEndCall(int sessionID);

	public abstract void sipOnNetCall(String callingNumber, String calledNumber, String params);

	public abstract void sipOffNetCall(String callingNumber, String calledNumber, String params);

	public abstract void sipOnSocialCall(String fromUri, String toUri, String socialIdentity, String displayName, String socialNameBase64, String thumbnailURL);

	public abstract void sipSendDTMF(String callId, String string, boolean inband);

	public abstract void sipSwitchAudioOutput(ElvavoSipAudioOutputType elvavoSipAudioOutputType);

	public abstract CElvavoSipAudioOutType sipGetAudioOutput();

	public abstract void setExtraParam(Map<String, String> param);

	public abstract Map<String, String> sipGetNetQos();

	public abstract String getElvavoSipEngineVersion();

	public abstract void sipStartFilePlayback(String filePath, boolean roundTripPlay, int playbackCount, boolean overwriteMicrophone);

	public abstract void sipStopFilePlayback();

	public abstract void sipSwitchMute(int sessionID, boolean mute);

	protected abstract boolean isSipEngineMuted();

	public boolean addCallListener(IElvavoSipCallStateListener listener) {
		Log.i(TAG, "addCallListener");
		return mCall.addListener(listener);
	}

	public boolean removeCallListener(IElvavoSipCallStateListener listener) {
		Log.i(TAG, "removeCallListener");
		return mCall.removeListener(listener);
	}

	public void clearCallListeners() {
		mCall.clearListeners();
	}

	public boolean addRegistListener(IElvavoSipRegistStateListener listener) {
		Log.i(TAG, "addRegistListener");
		return mRegist.addListener(listener);
	}

	public boolean removeRegistListener(IElvavoSipRegistStateListener listener) {
		Log.i(TAG, "removeRegistListener");
		return mRegist.removeListener(listener);
	}

	public void clearRegistListeners() {
		mRegist.clearListeners();
	}

	/**
	 * Returns whatever ElvavoSipCallBackCenter reports; no field of this engine holds the
	 * delegate.
	 */
	public boolean addMediaPlaybackDelegate(IElvavoMediaDelegate delegate) {
		return ElvavoSipCallBackCenter.addMediaDelegate(delegate);
	}

	public boolean removeMediaPlaybackDelegate(IElvavoMediaDelegate delegate) {
		return ElvavoSipCallBackCenter.removeMediaDelegate(delegate);
	}

	public void clearMediaPlaybackDelegates() {
		ElvavoSipCallBackCenter.clearMediaDelegates();
	}

	/**
	 * Stores the context and activity before creating the TSM, so the audio helpers still have a
	 * context when creation fails; returns false when createTSM returns null or throws an
	 * Exception.
	 */
	public boolean sipSetActivityAndCreateTsm(Activity activity, Context context) {

		Log.i(TAG, "sipSetActivityAndCreateTsm, activity: " + activity + ", context: " + context);
		boolean createTsmSucc = true;

		try {
			mContext = context;
			mActivity = activity;
			Log.i(TAG, "TSM_factory.createTSM(activity)");
			if (null == TSM_factory.createTSM(activity)) {
				createTsmSucc = false;
			}
		} catch (Exception e) {
			createTsmSucc = false;
			Log.e(TAG, "Failed to create TSM", e);
		}
		return createTsmSucc;
	}

	/**
	 * Turns the speakerphone on or off through the AudioManager obtained from mContext; without a
	 * context it only logs an error.
	 */
	public void handsFree(boolean open) {
		AudioManager am = getAudioManager();
		if (am == null) {
			Log.e(TAG, "cannot get audio manager");
		} else {
			Log.d(TAG, "Current Audio Mode == " + am.getMode());
			Log.i(TAG, "setSpeakerphoneOn : " + open);
			am.setSpeakerphoneOn(open);
		}
	}

	/**
	 * Answers for the whole engine through isSipEngineMuted; sessionID is not used.
	 */
	public boolean isMute(int sessionID) {
		Log.i(TAG, "isMicrophoneMute");
		return isSipEngineMuted();
	}

	/**
	 * Returns false when no AudioManager can be obtained, otherwise the current speakerphone
	 * setting.
	 */
	public boolean isHandsFreeing() {
		Log.i(TAG, "isHandsFreeing");
		boolean handsFreeing = false;
		AudioManager am = getAudioManager();
		if (am == null) {
			Log.e(TAG, "cannot get audio manager");
		} else {
			handsFreeing = am.isSpeakerphoneOn();
		}
		return handsFreeing;
	}

	protected AudioManager getAudioManager() {
		// The assert only fires when assertions are enabled, so the null check below still guards
		// a missing context and yields null.
		assert (null != mContext);

		Log.d(TAG, "Activity: " + mActivity);

		AudioManager am = null;
		if (null == mContext) {
			Log.e(TAG, "Application context is not initiated");
		} else {
			am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			Log.d(TAG, "AudioManager: " + am);
		}
		return am;
	}
}
