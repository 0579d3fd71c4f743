/*
 * Wraps one native engine call as the API call object used for general, incoming and outgoing call
 * handling. Sessions are obtained through getCall, which keeps at most one live session per call
 * id in a static map of weak references. When getCall builds a new session, it registers the
 * shared CallEventCenter on the native call. removeCall drops a session's entry from the map.
 * Getters translate engine enums and second-based times into API types, and actions forward to the
 * native call; the media, video, answer, reject and dial actions catch and log native exceptions
 * instead of throwing.
 */
package com.m800.msme.audio;

import android.view.SurfaceView;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800CallDelegate;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.msme.jni.EMsmeMediaType;
import com.m800.msme.jni.EMsmeVideoRenderSurface;
import com.m800.msme.jni.EVideoScalingMode;
import com.m800.msme.jni.MSMECall;
import com.m800.msme.jni.MSMECallDirection;
import com.m800.msme.jni.MSMECallState;
import com.m800.msme.jni.MSMECallType;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CallSession implements M800Call, M800IncomingCall, M800OutgoingCall {

	private static final String TAG = "M800Call";

	/**
	 * Values are weak, so the cache never keeps a session alive. A call leaves the map when the
	 * engine destroys it (removeCall).
	 */
	private static Map<String, WeakReference<CallSession>> callSessions =
			new HashMap<String, WeakReference<CallSession>>();

	/**
	 * The native call that every method forwards to; it is fixed for the life of the session, so a
	 * session never switches calls.
	 */
	protected final MSMECall call;

	protected CallSession(MSMECall call) {
		this.call = call;
	}

	/**
	 * Returns the cached session for the call's id, or builds one when the id is absent or its
	 * weak reference has been cleared. Only the creation path adds the event-center delegate and
	 * writes the map, so a live cached session comes back with no side effects.
	 */
	protected static CallSession getCall(MSMECall call) {
		if(call == null){
			// Without a call, fall back to the only cached session if there is exactly one
			if(callSessions.size() == 1){
				Set<String> callSessionsKeys = callSessions.keySet();
				// A size of one guarantees the iterator yields exactly this key.
				String key = callSessionsKeys.iterator().next();
				WeakReference<CallSession> callWeakReference = callSessions.get(key);
				if(callWeakReference != null){
					CallSession callSession = callWeakReference.get();
					if(callSession != null){
						return callSession;
					}else{
						// The referent has been collected, so null is returned and the stale entry
						// stays in the map.
						return null;
					}
				}
			}
			return null;
		}
		String callId = call.callId();
		WeakReference<CallSession> callWeakReference =
				callSessions.get(callId);
		if (callWeakReference != null) {
			CallSession session = callWeakReference.get();
			if (session != null) {
				return session;
			}
		}
		Log.debug(TAG, "getCall() - create new call session with callId:" + callId);
		CallSession callSession = new CallSession(call);
		Log.debug(TAG, "getCall() - add call delegate for new call session.");
		call.addCallDelegate(CallEventCenter.getInstance());
		Log.debug(TAG, "getCall() - put new call session into cached list.");
		// put overwrites any cleared reference left under the same id.
		callSessions.put(callId, new WeakReference<CallSession>(callSession));
		return callSession;
	}

	/**
	 * Keyed by the session's current call id; removing an id that is not cached has no effect.
	 */
	protected static void removeCall(M800Call call) {
		callSessions.remove(call.getCallId());
	}

	@Override
	public M800CallState getState() {
		MSMECallState msmeCallState = call.state();
		// Starts at Idle, so an engine state with no branch below is logged as an error and
		// reported as Idle. Terminating maps to Terminated, and LocalHold and RemoteHold map to
		// LocalHeld and RemoteHeld.
		M800CallState tempState = M800CallState.Idle;

		if(MSMECallState.Idle.equals(msmeCallState)) {
			tempState = M800CallState.Idle;
		} else if(MSMECallState.Outgoing.equals(msmeCallState)) {
			tempState = M800CallState.Outgoing;
		} else if(MSMECallState.Incoming.equals(msmeCallState)) {
			tempState = M800CallState.Incoming;
		} else if(MSMECallState.Answering.equals(msmeCallState)) {
			tempState = M800CallState.Answering;
		} else if(MSMECallState.Talking.equals(msmeCallState)) {
			tempState = M800CallState.Talking;
		} else if(MSMECallState.LocalHold.equals(msmeCallState)) {
			tempState = M800CallState.LocalHeld;
		} else if(MSMECallState.RemoteHold.equals(msmeCallState)) {
			tempState = M800CallState.RemoteHeld;
		} else if(MSMECallState.Terminating.equals(msmeCallState)) {
			tempState = M800CallState.Terminated;
		} else if(MSMECallState.Reconnecting.equals(msmeCallState)) {
			tempState = M800CallState.Reconnecting;
		}else {
			Log.error("M800Call", "callState() cannot find map state");
		}

		return tempState;
	}

	@Override
	public M800CallDirection getDirection() {
		MSMECallDirection callDirection = call.direction();
		// Directions are compared by swig value; a direction matching neither constant comes back
		// as Incoming.
		M800CallDirection tempDirection = M800CallDirection.Incoming;

		if (callDirection.swigValue() == MSMECallDirection.Incoming.swigValue()) {
			tempDirection = M800CallDirection.Incoming;
		} else if (callDirection.swigValue() == MSMECallDirection.Outgoing
				.swigValue()) {
			tempDirection = M800CallDirection.Outgoing;
		}

		return tempDirection;
	}

	@Override
	public M800CallType getType() {
		MSMECallType callType = call.callType();
		// Same scheme as getDirection: an unrecognised type falls back to Onnet.
		M800CallType tempType = M800CallType.Onnet;

		if (callType.swigValue() == MSMECallType.Onnet.swigValue()) {
			tempType = M800CallType.Onnet;
		} else if (callType.swigValue() == MSMECallType.Offnet
				.swigValue()) {
			tempType = M800CallType.Offnet;
		}

		return tempType;
	}

	@Override
	public String getCallId() {
		return call.callId();
	}

	@Override
	public String getPushCallId() {
		return call.pushCallId();
	}

	@Override
	public String getRemoteUsername() {
		return call.remoteUsername();
	}

	@Override
	public String getRemoteCarrier() {
		return call.remoteCarrier();
	}

	@Override
	public Date getStartTime() {
		int sec = call.getStartTimeInSecSince1970();
		// The value is widened to long before multiplying so the millisecond count cannot overflow
		// int: 3,000,000 s gives 3,000,000,000 ms, beyond the int maximum of 2,147,483,647.
		return new Date((long) sec * 1000);
	}

	@Override
	public boolean isPushCall() {
		return call.isPushCall();
	}

	@Override
	public void hangup() {
		call.hangup();
	}

	@Override
	public void hold() {
		call.hold();
	}

	@Override
	public void unhold() {
		call.unhold();
	}

	@Override
	public void hangup(String reason, boolean force) {
		call.hangup(reason, force);
	}

	@Override
	public Date endTime() {
		// Uses the same seconds-to-milliseconds conversion as getStartTime, widened to long first.
		return new Date((long) call.getEndTimeInSecSince1970() * 1000);
	}

	@Override
	public boolean hasOtherActiveCalls() {
		return call.hasOtherActiveCalls();
	}

	@Override
	public void setIceEnabled(boolean enabled) {
		call.enableICE(enabled);
	}

	@Override
	public void setHeader(String key, String value) {
		call.addCustomSIPHeader(key, value);
	}

	@Override
	public void setHeaders(Map<String, String> headers) {
		// A null map is ignored; otherwise each entry goes through setHeader one at a time, in the
		// map's iteration order.
		if (headers == null) {
			return;
		}

		for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
			String headerKey = headerEntry.getKey();
			String headerValue = headerEntry.getValue();
			setHeader(headerKey, headerValue);
		}
	}

	@Override
	public void sendDtmf(String key) {
		call.sendDTMF(key);
	}

	@Override
	public void startFilePlayback(String filePath, boolean separateAudioDevice,
						  int repeatCount, boolean mixWithMicrophone, long receiverHandle) {
		call.startFilePlayback(filePath, separateAudioDevice, repeatCount, mixWithMicrophone, receiverHandle);
	}

	@Override
	public void addDelegate(M800CallDelegate callDelegate) {
		Log.debug(TAG, "addCallDelegate:" + callDelegate);
		// The shared CallEventCenter keeps delegates against this session, not on the native call
		// itself.
		CallEventCenter.getInstance().addCallDelegate(this, callDelegate);
	}

	@Override
	public void removeDelegate(M800CallDelegate callDelegate) {
		Log.debug(TAG, "removeCallDelegate:" + callDelegate);
		CallEventCenter.getInstance().removeCallDelegate(this,
				callDelegate);
	}

	@Override
	public void setMediaEnabled(M800CallMediaType callMediaType, boolean enabled) {
		EMsmeMediaType msmeMediaType = EMsmeMediaType.eMSME_MEDIA_AUDIO;
		// Only the video constant selects video; audio and null both become audio.
		if (callMediaType == M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO) {
			msmeMediaType = EMsmeMediaType.eMSME_MEDIA_VIDEO;
		} else {
			msmeMediaType = EMsmeMediaType.eMSME_MEDIA_AUDIO;
		}
		// Native failures are logged and swallowed, so the caller gets no sign that the media
		// state did not change.
		try {
			call.enableMedia(msmeMediaType,enabled);
		} catch (Exception e) {
			Log.warn(TAG, "Cannot call native method:enableMedia()", e);
		}
	}

	@Override
	public void rejectVideoOffer() {
		try {
			call.rejectMediaOffer(EMsmeMediaType.eMSME_MEDIA_VIDEO);
		} catch (Exception e) {
			Log.warn(TAG, "Cannot call native method:rejectMediaOffer()", e);
		}
	}

	@Override
	public void setVideoSurface(SurfaceView mSurfaceView, M800VideoSurfaceType surfaceType,
								long x, long y, long width, long height,
								long zOrder, M800VideoScalingMode aspectFit) {
		EMsmeVideoRenderSurface msmeSurfaceType = EMsmeVideoRenderSurface.eMSME_VRS_LOCAL_CAMERA_CAPTURE;
		EVideoScalingMode msmeScalingMode = EVideoScalingMode.eVSM_INSIDE_EDGE;;
		// Any surface type other than remote, including null, renders the local camera capture.
		if (surfaceType == M800VideoSurfaceType.M800_REMOTE_VIDEO_SURFACE) {
			msmeSurfaceType = EMsmeVideoRenderSurface.eMSME_VRS_PEER_VIDEO_FEED;
		} else {
			msmeSurfaceType = EMsmeVideoRenderSurface.eMSME_VRS_LOCAL_CAMERA_CAPTURE;
		}
		// Switching on the enum throws NullPointerException when aspectFit is null; an unmatched
		// constant keeps the inside-edge default.
		switch (aspectFit){
			case M800_VIDEO_SCALING_AUTOMATIC_EDGE:
				msmeScalingMode = EVideoScalingMode.eVSM_AUTOMATIC_EDGE;
				break;
			case M800_VIDEO_SCALING_INSIDE_EDGE:
				msmeScalingMode = EVideoScalingMode.eVSM_INSIDE_EDGE;
				break;
			case M800_VIDEO_SCALING_OUTSIDE_EDGE:
				msmeScalingMode = EVideoScalingMode.eVSM_OUTSIDE_EDGE;
				break;
			default:
				break;
		}
		// All values after the first are capped at 100
		if(y>100){
			y = 100;
		}
		if(width>100){
			width = 100;
		}
		if(height>100){
			height = 100;
		}
		if(zOrder>100){
			zOrder = 100;
		}
		// At this point x is unchanged, and the other values are at most 100 but may still be
		// negative; for example, width 250 arrives as 100 while x 250 stays 250.
		try {
			call.setVideoRenderSurface(mSurfaceView,msmeSurfaceType, x, y, width, height, zOrder, msmeScalingMode);
		} catch (Exception e) {
			Log.warn(TAG, "Cannot call native method:setVideoRenderSurface()", e);
		}
	}

	@Override
	public void answer() {
		// The closing debug line is written whether or not the native call threw, so on failure
		// Exit(0) follows the Exit(-1) warning; reject and dial work the same way.
		Log.debug(TAG, "answer");
		try {
			call.answer();
		} catch (Exception e) {
			Log.warn(TAG, "answer Exit(-1)", e);
		}
		Log.debug(TAG, "answer Exit(0)");
	}

	@Override
	public void reject(String reason) {
		Log.debug(TAG, "reject with reason:" + reason);
		try {
			call.reject(reason);
		} catch (Exception e) {
			Log.warn(TAG, "reject Exit(-1)", e);
		}
		Log.debug(TAG, "reject Exit(0)");
	}

	@Override
	public void dial() {
		Log.debug(TAG, "dial");
		try {
			call.dial();
		} catch (Exception e) {
			Log.warn(TAG, "dial Exit(-1)", e);
		}
		Log.debug(TAG, "dial Exit(0)");
	}
}
