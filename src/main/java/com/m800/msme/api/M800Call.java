/*
 * Declares what an application can do with one call: query its id, direction, type, state, peer
 * and start time; hang up, hold and resume it; send DTMF and set headers; toggle ICE and audio or
 * video media; place video surfaces; and play a file into it. The nested enums supply the values
 * these methods take and return.
 */
package com.m800.msme.api;

import android.view.SurfaceView;

import java.util.Date;
import java.util.Map;

/**
 * Describes one call. Its events go to delegates added with addDelegate and dropped with
 * removeDelegate.
 */
public interface M800Call {

    /**
     * Position, size and z-order are longs, passed together with the surface kind (local camera or
     * remote video) and a scaling mode from the enums below.
     */
    void setVideoSurface(SurfaceView surfaceview, M800VideoSurfaceType surfaceType, long x, long y, long width, long height, long zOrder, M800VideoScalingMode scalingMode);

    void setMediaEnabled(M800CallMediaType callMediaType, boolean value);

    void rejectVideoOffer();

    void addDelegate(M800CallDelegate mchandler);

    void sendDtmf(String digit);

    void setHeader(String key, String value);

    void startFilePlayback(String filePath, boolean separateAudioDevice, int repeatCount, boolean mixWithMicrophone, long receiverHandle);

    void setHeaders(Map<String, String> headers);

    void setIceEnabled(boolean enabled);

    M800CallDirection getDirection();

    void removeDelegate(M800CallDelegate mchandler);

    M800CallType getType();

    String getCallId();

    String getPushCallId();

    String getRemoteUsername();

    M800CallState getState();

    String getRemoteCarrier();

    Date getStartTime();

    boolean isPushCall();

    void hangup();

    void hold();

    void unhold();

    /**
     * The two-argument form carries a reason string and a force flag; the no-argument hangup takes
     * neither.
     */
    void hangup(String reason, boolean force);

    enum M800CallType {
        Onnet(0), Offnet(1);

        private int code = 0;

        /**
         * Each constant stores a numeric code, Onnet 0 and Offnet 1, set once by this constructor.
         */
        private M800CallType(int code) {
            this.code = code;
        }
    }

    enum M800CallDirection {
        Incoming(0), Outgoing(1);

        private int code = 0;

        /**
         * Incoming stores 0 and Outgoing stores 1 as their codes.
         */
        private M800CallDirection(int code) {
            this.code = code;
        }
    }

    enum M800CallVideoRotation {
        ROTATION_0,
        ROTATION_90,
        ROTATION_180,
        ROTATION_270,
    }

    enum M800VideoSurfaceType {
        M800_LOCAL_CAMERA_SURFACE,
        M800_REMOTE_VIDEO_SURFACE,
    }

    enum M800VideoScalingMode {
        M800_VIDEO_SCALING_INSIDE_EDGE,
        M800_VIDEO_SCALING_OUTSIDE_EDGE,
        M800_VIDEO_SCALING_AUTOMATIC_EDGE,
    }

    /**
     * The states getState can report, from Idle through Talking and the hold states to Terminated,
     * plus Reconnecting.
     */
    enum M800CallState {
        Idle,
        Outgoing,
        Incoming,
        Answering,
        Talking,
        LocalHeld,
        RemoteHeld,
        Terminated,
        Reconnecting
    }

    /**
     * The media kinds that setMediaEnabled takes and that the delegate's offer, accept, reject,
     * remove, loss and resume callbacks report.
     */
    public static enum M800CallMediaType {
        M800_CALL_MEDIA_TYPE_AUDIO,
        M800_CALL_MEDIA_TYPE_VIDEO;
    }
}
