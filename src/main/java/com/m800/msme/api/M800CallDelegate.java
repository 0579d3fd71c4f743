package com.m800.msme.api;

import android.view.SurfaceView;

import java.util.Map;

/**
 * Every callback receives the call it concerns as c, so one delegate can serve several calls.
 */
public interface M800CallDelegate {

    void onCallStarted(M800Call c);

    void onCallError(M800Call c, int errorType);

    void onCallTerminated(M800Call c, int reason, Map<String, String> reasonInfo);

    /**
     * hasError is an int flag, not a boolean, and is reported separately from networkHeld.
     */
    void onCallHoldChanged(M800Call c, int hasError, boolean networkHeld);

    void onCallDurationUpdated(M800Call c, long duration);

    /**
     * time and elapsed are separate longs whose unit is not fixed by this interface.
     */
    void onCallTimeUpdated(M800Call c, long time, long elapsed);

    void onVideoSurfaceReady(M800Call c, SurfaceView sv);

    void onMediaTypeChanged(M800Call c, M800Call.M800CallMediaType mediaType);

    void onMediaStarted(M800Call c, M800Call.M800CallMediaType mediaType, long value);

    void onCameraSelected(M800Call c, M800Client.M800VideoCameraSelection cameraSel);

    void onMuteChanged(M800Call c, boolean mute);

    void onCallRinging(M800Call c);

    void onMediaStopped(M800Call c, M800Call.M800CallMediaType mediaType, long value);

    void onVideoSurfaceRemoved(M800Call c, SurfaceView sv);

    void onCallFailed(M800Call c, int errorType, Map<String, String> reason);

    void onCallAnswered(M800Call c);

    void onMediaUpgraded(M800Call c, M800Call.M800CallMediaType mediaType, long value);

    void onCallHeld(M800Call c);

    void onMediaDowngraded(M800Call c, M800Call.M800CallMediaType mediaType, long value);

    void onCallResumed(M800Call c);

    void onMediaRequested(M800Call c, M800Call.M800CallMediaType mediaType, long value);

    void onCallReconnecting(M800Call c);

    void onCallTalking(M800Call c);

    void onCallEnded(M800Call c);

    void onCallIncoming(M800Call c);

    void onCallOutgoing(M800Call c);

    void onCallFinished(M800Call c);
}
