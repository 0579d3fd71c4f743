/*
 * Declares the client that starts and stops the call engine from a configuration, creates incoming
 * calls from push extras and outgoing calls from numbers, switches between single and merged
 * calls, and selects the camera. Client events go to M800ClientDelegate objects registered through
 * addDelegate.
 */
package com.m800.msme.api;

import android.os.Bundle;

import java.util.Map;

public interface M800Client {

    M800IncomingCall createIncomingCall(Bundle extras);

    /**
     * The outgoing call is built from the local and target numbers, a display name, a map of extra
     * values and an application id.
     */
    M800OutgoingCall createOutgoingCall(String localNumber, String toNumber, String displayName, Map<String, String> clientXMSISDN, String appID);

    void selectCamera(M800VideoCameraSelection selection);

    void start(M800ClientConfiguration configuration);

    void addDelegate(M800ClientDelegate delegate);

    void stop(boolean unregister);

    boolean swapToMergedCall(long mergedCallId);

    boolean swapToSingleCall(String callId);

    void rejectCallSinceBusy(Bundle pushInfo);

    void removeDelegate(M800ClientDelegate delegate);

    M800ClientState getState();

    M800Call getCall();

    void notifyNetworkChange();

    M800MergedCall getMergedCall();

    String getMediaEngineName();

    boolean hasCalls();

    boolean hasCallActiveExcept(String callId);

    /**
     * Lifecycle states that getState reports, running from Stopped to Registered.
     */
    enum M800ClientState {
        Stopped,
        Initializing,
        Configurating,
        Initialized,
        Ready,
        Registered
    }

    enum M800VideoCameraSelection {
        M800_VIDEO_CAMERA_UNSPECIFIED,
        M800_VIDEO_CAMERA_DESELECT,
        M800_VIDEO_CAMERA_FRONT,
        M800_VIDEO_CAMERA_BACK,
    }

    /**
     * Each profile pairs a resolution with a frame rate of 15 or 30 fps.
     */
    enum M800VideoCallProfile {
        M800_VIDEO_CALL_PROFILE_QCIF_15FPS,
        M800_VIDEO_CALL_PROFILE_QCIF_30FPS,
        M800_VIDEO_CALL_PROFILE_CIF_15FPS,
        M800_VIDEO_CALL_PROFILE_CIF_30FPS,
        M800_VIDEO_CALL_PROFILE_480P_15FPS,
        M800_VIDEO_CALL_PROFILE_480P_30FPS,
        M800_VIDEO_CALL_PROFILE_VGA_15FPS,
        M800_VIDEO_CALL_PROFILE_VGA_30FPS,
        M800_VIDEO_CALL_PROFILE_720HD_15FPS,
        M800_VIDEO_CALL_PROFILE_720HD_30FPS,
    }
}
