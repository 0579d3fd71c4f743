/*
 * Wraps a native call object behind the public generic, incoming and outgoing call interfaces.
 * getCall is the entry point. It looks up a cached wrapper by the native call id in a static map
 * of weak references, or builds a new one. It registers the shared call event center as the native
 * call's delegate and caches the wrapper. The other methods forward to the wrapped native call,
 * translating native enums to public ones and back. Many native calls are wrapped in try/catch, so
 * their failures are only logged. Public delegates are handed to the event center together with
 * this wrapper instead of being stored here.
 */
package com.m800.msme.impl;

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

public class M800CallImpl implements M800Call, M800IncomingCall, M800OutgoingCall {

    /**
     * Maps native call id to wrapper. Weak references let a wrapper be collected once nothing else
     * holds it; getCall then builds a fresh wrapper and overwrites the entry. Nothing in this
     * class ever removes an entry.
     */
    private static Map<String,WeakReference<M800CallImpl>> _allCalls = new HashMap<>();

    protected final MSMECall _jniCall;

    protected M800CallImpl(MSMECall call) {

        _jniCall = call;
    }

    /**
     * Returns the cached wrapper for a native call, or creates and caches one when none is cached
     * or the cached one was collected. For null input it returns null unless the map holds exactly
     * one entry whose wrapper is still alive.
     */
    protected static M800CallImpl getCall(MSMECall call) {
        if (null == call) {
            // Without a native call, fall back to the only cached session, if there is exactly one.
            if (_allCalls.size() == 1) {
                Set<String> callIds = _allCalls.keySet();
                // Taking the first key is enough here because the size check guarantees it is the
                // only key.
                WeakReference<M800CallImpl> wc = _allCalls.get(callIds.iterator().next());
                M800CallImpl mc = null;
                if (wc != null) {
                    mc = wc.get();
                }
                if(null != mc) {
                    return mc;
                }
            }
        } else {
            String key = call.callId();
            WeakReference<M800CallImpl> wc = _allCalls.get(key);
            M800CallImpl mc = null;
            if (wc != null) {
                mc = wc.get();
            }
            if (null != mc) {
                return mc;
            }

            Log.d("M800Call", "getCall() - create new call session with callId:"+key);
            mc = new M800CallImpl(call);

            Log.d("M800Call", "getCall() - add call delegate for new call session.");
            // The event center is registered whenever a wrapper is created, which routes this
            // native call's events to delegates added through addDelegate. A wrapper rebuilt after
            // collection registers it again on the same native call.
            call.addCallDelegate(M800CallEventCenter.getInstance());

            Log.d("M800Call", "getCall() - put new call session into cached list.");
            _allCalls.put(key, new WeakReference<>(mc));
            return mc;
        }
        return null;
    }

    @Override
    public M800Call.M800CallState getState() {
        MSMECallState ms = _jniCall.state();
        // Terminating maps to Terminated, and LocalHold/RemoteHold map to LocalHeld/RemoteHeld.
        // Any unmatched native state is logged and reported as Idle.
        M800Call.M800CallState s = M800CallState.Idle;
        if (MSMECallState.Idle.equals(ms)) {
            s = M800CallState.Idle;
        } else if (MSMECallState.Outgoing.equals(ms)) {
            s = M800CallState.Outgoing;
        } else if (MSMECallState.Incoming.equals(ms)) {
            s = M800CallState.Incoming;
        } else if (MSMECallState.Answering.equals(ms)) {
            s = M800CallState.Answering;
        } else if (MSMECallState.Talking.equals(ms)) {
            s = M800CallState.Talking;
        } else if (MSMECallState.LocalHold.equals(ms)) {
            s = M800CallState.LocalHeld;
        } else if (MSMECallState.RemoteHold.equals(ms)) {
            s = M800CallState.RemoteHeld;
        } else if (MSMECallState.Terminating.equals(ms)) {
            s = M800CallState.Terminated;
        } else {
            Log.e("M800Call", "callState() cannot find map state");
        }
        return s;
    }

    @Override
    public M800CallDirection getDirection() {
        MSMECallDirection d = _jniCall.direction();
        // Compared by swigValue; any native value other than Incoming or Outgoing falls back to
        // Incoming.
        M800CallDirection dd = M800CallDirection.Incoming;
        if (d.swigValue() == MSMECallDirection.Incoming.swigValue()) {
            dd = M800CallDirection.Incoming;
        } else if (d.swigValue() == MSMECallDirection.Outgoing.swigValue()) {
            dd = M800CallDirection.Outgoing;
        }
        return dd;
    }

    @Override
    public M800CallType getType() {
        MSMECallType t = _jniCall.callType();
        // Compared by swigValue; any native value other than Onnet or Offnet falls back to Onnet.
        M800CallType tt = M800CallType.Onnet;
        if (t.swigValue() == MSMECallType.Onnet.swigValue()) {
            tt = M800CallType.Onnet;
        } else if (t.swigValue() == MSMECallType.Offnet.swigValue()) {
            tt = M800CallType.Offnet;
        }
        return tt;
    }

    @Override
    public String getCallId() {
        return _jniCall.callId();
    }

    @Override
    public String getPushCallId() {
        return _jniCall.pushCallId();
    }

    @Override
    public String getRemoteUsername() {
        return _jniCall.remoteUsername();
    }

    @Override
    public String getRemoteCarrier() {
        return _jniCall.remoteCarrier();
    }

    @Override
    public Date getStartTime() {
        // The native time is whole seconds since the epoch in an int. It is cast to long before
        // multiplying by 1000 so the product cannot overflow: for example 3,000,000 s becomes
        // 3,000,000,000 ms, which exceeds Integer.MAX_VALUE (2,147,483,647).
        int secs = _jniCall.getStartTimeInSecSince1970();
        return new Date((long)secs * 1000L);
    }

    @Override
    public Date endTime() {
        // Same seconds-to-milliseconds conversion as getStartTime, with the widening to long done
        // before the multiply.
        int timeSince1970 = _jniCall.getEndTimeInSecSince1970();
        return new Date((long)timeSince1970 * 1000L);
    }

    @Override
    public boolean isPushCall() {
        return _jniCall.isPushCall();
    }

    @Override
    public void hangup() {
        _jniCall.hangup();
    }

    @Override
    public void hangup(String reason, boolean force) {
        _jniCall.hangup(reason, force);
    }

    @Override
    public void hold() {
        _jniCall.hold();
    }

    @Override
    public void unhold() {
        _jniCall.unhold();
    }

    @Override
    public void setIceEnabled(boolean enable) {
        _jniCall.enableICE(enable);
    }

    @Override
    public void sendDtmf(String digits) {
        _jniCall.sendDTMF(digits);
    }

    @Override
    public void startFilePlayback(String filePath, boolean separateAudioDevice, int repeatCount, boolean mixWithMicrophone, long receiverHandle) {
        _jniCall.startFilePlayback(filePath, separateAudioDevice, repeatCount, mixWithMicrophone, receiverHandle);
    }

    @Override
    public void addDelegate(M800CallDelegate delegate) {
        Log.d("M800Call", "addCallDelegate:"+delegate);
        // The delegate is stored by the event center against this wrapper; removeDelegate undoes
        // it the same way.
        M800CallEventCenter.getInstance().addCallDelegate(this, delegate);
    }

    @Override
    public boolean hasOtherActiveCalls() {
        // Returns false both when there are no other calls and when the native call throws, so
        // false alone does not prove there are none.
        boolean ret = false;
        try {
            ret = _jniCall.hasOtherActiveCalls();
        } catch (Exception e) {
            Log.e("M800Call", "Cannot call native method:hasOtherActiveCalls()", e);
        }
        return ret;
    }

    @Override
    public void answer() {
        Log.d("M800Call", "answer");
        // Failures are logged but not rethrown, and "Exit(0)" is logged either way, so the caller
        // gets no failure signal; reject(reason) and dial behave the same.
        try {
            _jniCall.answer();
        } catch(Exception e) {
            Log.e("M800Call", "answer Exit(-1)", e);
        }
        Log.d("M800Call", "answer Exit(0)");
    }

    @Override
    public void reject(String reason) {
        Log.d("M800Call", "reject with reason:"+reason);
        try {
            _jniCall.reject(reason);
        } catch(Exception e) {
            Log.e("M800Call", "reject Exit(-1)", e);
        }
        Log.d("M800Call", "reject Exit(0)");
    }

    @Override
    public void dial() {
        Log.d("M800Call", "dial");
        try {
            _jniCall.dial();
        } catch (Exception e) {
            Log.e("M800Call", "dial Exit(-1)", e);
        }
        Log.d("M800Call", "dial Exit(0)");
    }

    @Override
    public void removeDelegate(M800CallDelegate delegate) {
        Log.d("M800Call", "removeCallDelegate:"+delegate);
        M800CallEventCenter.getInstance().removeCallDelegate(this, delegate);
    }

    @Override
    public void setHeader(String key, String value) {
        _jniCall.addCustomSIPHeader(key, value);
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        // A null map is a no-op. Each entry is added through setHeader in the map's iteration
        // order.
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            setHeader(header.getKey(), header.getValue());
        }
    }

    @Override
    public void setMediaEnabled(M800CallMediaType mediaType, boolean enabled) {
        // Only the video value selects video; every other media type, including null, selects
        // audio.
        EMsmeMediaType media = mediaType == M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO
                ? EMsmeMediaType.eMSME_MEDIA_VIDEO : EMsmeMediaType.eMSME_MEDIA_AUDIO;
        try {
            _jniCall.enableMedia(media, enabled);
        } catch (Exception e) {
            Log.e("M800Call", "Cannot call native method:enableMedia()", e);
        }
    }

    @Override
    public void rejectVideoOffer() {
        try {
            _jniCall.rejectMediaOffer(EMsmeMediaType.eMSME_MEDIA_VIDEO);
        } catch (Exception e) {
            Log.e("M800Call", "Cannot call native method:rejectMediaOffer()", e);
        }
    }

    @Override
    public void setVideoSurface(SurfaceView surfaceView, M800VideoSurfaceType surfaceType, long x, long y, long width, long height, long zOrder, M800VideoScalingMode scalingMode) {
        // The remote surface type selects the peer video feed; any other value, including null,
        // selects the local camera capture.
        EMsmeVideoRenderSurface surface = surfaceType == M800VideoSurfaceType.M800_REMOTE_VIDEO_SURFACE
                ? EMsmeVideoRenderSurface.eMSME_VRS_PEER_VIDEO_FEED : EMsmeVideoRenderSurface.eMSME_VRS_LOCAL_CAMERA_CAPTURE;
        // Inside-edge applies to every scaling mode other than automatic-edge and outside-edge,
        // including null.
        EVideoScalingMode scaling = EVideoScalingMode.eVSM_INSIDE_EDGE;
        if (scalingMode == M800VideoScalingMode.M800_VIDEO_SCALING_AUTOMATIC_EDGE) {
            scaling = EVideoScalingMode.eVSM_AUTOMATIC_EDGE;
        } else if (scalingMode == M800VideoScalingMode.M800_VIDEO_SCALING_OUTSIDE_EDGE) {
            scaling = EVideoScalingMode.eVSM_OUTSIDE_EDGE;
        }
        try {
            // y, width, height and zOrder are capped at 100 before being passed down, while x is
            // passed unchanged. For example, width 640 is sent as 100 and width 50 stays 50.
            _jniCall.setVideoRenderSurface(surfaceView, surface, x, Math.min(y, 100), Math.min(width, 100), Math.min(height, 100), Math.min(zOrder, 100), scaling);
        } catch (Exception e) {
            Log.e("M800Call", "Cannot call native method:setVideoRenderSurface()", e);
        }
    }
}
