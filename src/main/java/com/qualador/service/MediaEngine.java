/*
 * Wraps the SIP engine's media calls: DTMF, network QoS, speaker, mute, file playback and TSM
 * creation. Each method checks the engine first. After clear() sets it to null, the methods return
 * false or null, or do nothing. The constructor is protected, so instances come from the package,
 * such as ElvavoVoipService on bind.
 */
package com.qualador.service;

import android.app.Activity;
import android.content.Context;

import com.elvavo.Log;
import com.elvavo.engine.jni.CElvavoSipAudioOutType;
import com.elvavo.engine.jni.wrap.SipEngine;
import com.elvavo.engine.sip.ElvavoSipAudioOutputType;

import java.util.Map;

public class MediaEngine {
	private SipEngine mSipEngine;
	/**
	 * Set only after a successful TSM creation, so the engine is asked to create it at most once
	 * after that succeeds.
	 */
	private boolean mTsmCreated;
	
	protected MediaEngine(SipEngine sipEngine) {
		mTsmCreated = false;
		mSipEngine = sipEngine;
	}

	public boolean sendDTMF(String digit) {
		if (mSipEngine != null) {
			Log.d("ElvavoVoip+MediaEngine", "sendDTMF, dtmf=" + digit);
			mSipEngine.sipSendDTMF(digit, null, true);
			return true;
		} else {
			return false;
		}
	}

	public Map<String, String> getNetQos() {
		if (mSipEngine != null) {
			Log.d("ElvavoVoip+MediaEngine", "getNetQos");
			return mSipEngine.sipGetNetQos();
		} else {
			return null;
		}
	}

	/**
	 * Returns true without calling the engine when the TSM already exists. It also returns true
	 * when the engine is null, because result starts true and only the error is logged. A failed
	 * creation returns false and leaves a retry possible.
	 */
	public boolean createTSM(Activity activity, Context context) {
		boolean result = true;
		if (!mTsmCreated) {
			if (mSipEngine != null) {
				Log.d("ElvavoVoip+MediaEngine", "createTSM");
				result = mSipEngine.sipSetActivityAndCreateTsm(activity,
						context);
				mTsmCreated = result;
			}
			else{
				Log.e("Cannot create TSM, sip engine is null in MediaEngine");
			}
		}
		return result;
	}

	public boolean setSpeaker(boolean isSpeaker) {
		if (mSipEngine != null) {
			Log.d("ElvavoVoip+MediaEngine", "setSpeaker, isSpeaker="
					+ isSpeaker);
			if (isSpeaker) {
				mSipEngine.sipSwitchAudioOutput(ElvavoSipAudioOutputType.SPEAKER);
			} else {
				mSipEngine.sipSwitchAudioOutput(ElvavoSipAudioOutputType.DEFAULT);
			}
			return true;
		}
		return false;
	}

	public boolean getSpeakerState() {
        // True only when the engine is present and reports speaker output; any other output, or no
        // engine, gives false.
        if (mSipEngine != null && mSipEngine.sipGetAudioOutput() == CElvavoSipAudioOutType.CElvavoSipAudioSpeak)
            return true;
        else
            return false;
    }

	public boolean setMute(boolean isMute) {
		if (mSipEngine != null) {
			Log.d("ElvavoVoip+MediaEngine", "setMute, isMute=" + isMute);
			mSipEngine.sipSwitchMute(1, isMute);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false when the engine has been cleared, so callers cannot tell "not muted" from "no
	 * engine".
	 */
	public boolean getMute(int sessionID) {
		boolean isMuting = false;
		if (mSipEngine != null) {
			isMuting = mSipEngine.isMute(sessionID);
			Log.d("ElvavoVoip+MediaEngine", "isMuting == " + isMuting);
		}
		return isMuting;
	}

	protected void clear() {
		Log.d("ElvavoVoip+MediaEngine", "clear");
		mSipEngine = null;
	}

	public void stopFilePlayback() {
		if (mSipEngine != null) {
			Log.d("ElvavoVoip+MediaEngine", "stopFilePlayback");
			mSipEngine.sipStopFilePlayback();
		}
	}

	public void startFilePlayback(String filename, boolean input,
			int VolumeScaling, boolean loop) {
		if (mSipEngine != null) {
			Log.d("ElvavoVoip+MediaEngine", "startFilePlayback");
			mSipEngine.sipStartFilePlayback(filename, input, VolumeScaling,
					loop);
		}
	}
}
