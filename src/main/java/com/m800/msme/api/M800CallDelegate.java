/*
 * Receives the events of a call, with the M800Call concerned as the first argument of every
 * method. The callbacks cover call progress from dial and establishing to talking, termination and
 * destruction; hold and resume by either side; reconnection attempts; media offers and their
 * outcomes; surface creation; file playback; security changes; and network quality.
 */
package com.m800.msme.api;

import android.view.SurfaceView;

import java.util.Map;

public interface M800CallDelegate {

    void onCallHoldByLocal(M800Call c);

    void onCallFailedToReconnect(M800Call c, int status);

    /**
     * The numeric reason is paired with a string map of further details.
     */
    void onCallTerminated(M800Call c, int reason, Map<String, String> reasonInfo);

    /**
     * attemptsLeft counts the remaining reconnection attempts, and isPeer tells whether the
     * reconnection is on the peer's side.
     */
    void onCallReconnecting(M800Call c, int attemptsLeft, boolean isPeer);

    void onCallWillStartMedia(M800Call c, long duration);

    void onNetworkQualityReport(M800Call c, long time, long elapsed);

    void onLocalSurfaceViewCreated(M800Call c, SurfaceView sv);

    void onNewMediaOffer(M800Call c, M800Call.M800CallMediaType mediaType);

    void onMediaAccepted(M800Call c, M800Call.M800CallMediaType mediaType, long value);

    /**
     * The peer's camera state is reported with the client's camera-selection enum, so a deselected
     * camera appears as M800_VIDEO_CAMERA_DESELECT.
     */
    void onPeerCameraStatusChanged(M800Call c, M800Client.M800VideoCameraSelection cameraSel);

    void onMediaSecurityChanged(M800Call c, boolean isSecure);

    void onCallUnholdByLocal(M800Call c);

    void onMediaRemoved(M800Call c, M800Call.M800CallMediaType mediaType, long value);

    void onRemoteSurfaceViewCreated(M800Call c, SurfaceView sv);

    void onCallProgress(M800Call c, int status, Map<String, String> userInfo);

    void onCallHoldByRemote(M800Call c);

    void onMediaRejected(M800Call c, M800Call.M800CallMediaType mediaType, long value);

    void onCallUnholdByRemote(M800Call c);

    void onMediaStreamLost(M800Call c, M800Call.M800CallMediaType mediaType, long value);

    void onFilePlaybackFailed(M800Call c);

    void onMediaStreamResumed(M800Call c, M800Call.M800CallMediaType mediaType, long value);

    void onCallDial(M800Call c);

    void onCallTalking(M800Call c);

    void onCallWillDestroy(M800Call c);

    void onFilePlaybackRestarted(M800Call c);

    void onCallEstablishing(M800Call c);

    void onFilePlaybackStarted(M800Call c);
}
