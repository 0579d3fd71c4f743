package com.m800.sdk.call;

import android.view.ViewGroup;

public interface IM800CallVideoController {


    enum CaptureCamera {
        /** Front facing camera */
        FRONT,
        /** Rear facing camera */
        BACK
    }

    /**
     * The call id is passed with the flag so one listener shared across calls can tell them apart.
     */
    interface Listener {
        /**
         * Invoked when video state changes
         * @param isEnabled whether video is enabled
         * @param callId the call id
         */
        void onVideoStateChanged(boolean isEnabled, String callId);
    }

    /**
     * Profiles that share a name, such as the two QCIF entries, differ only in fps, so the name
     * alone does not identify a profile.
     */
    enum Profile {
        PROFILE_QCIF_15FPS("QCIF", 176, 144, 15),
        PROFILE_QCIF_30FPS("QCIF", 176, 144, 30),
        PROFILE_CIF_15FPS("CIF", 352, 288, 15),
        PROFILE_CIF_30FPS("CIF", 352, 288, 30),
        PROFILE_480P_15FPS("480P", 480, 360, 15),
        PROFILE_480P_30FPS("480P", 480, 360, 30),
        PROFILE_VGA_15FPS("VGA", 640, 480, 15),
        PROFILE_VGA_30FPS("VGA", 640, 480, 30),
        PROFILE_720HD_15FPS("720HD", 1280, 720, 15),
        PROFILE_720HD_30FPS("720HD", 1280, 720, 30);

        /**
         * Profile name
         */
        public final String name;

        /**
         * Max resolution X
         */
        public final int resolutionX;

        /**
         * Max resolution Y
         */
        public final int resolutionY;

        /**
         * Max frame rate
         */
        public final int fps;

        /**
         * maxFrameRate is stored as fps. For 720HD at 30 fps a frame is 1280 x 720 = 921,600
         * pixels, or up to 27,648,000 pixels per second.
         */
        Profile(String name, int resolutionX, int resolutionY, int maxFrameRate) {
            this.name = name;
            this.resolutionX = resolutionX;
            this.resolutionY = resolutionY;
            this.fps = maxFrameRate;
        }

    }

    /**
     * Sets the current video capture camera
     *
     * @param captureCamera the camera to capture from
     */
    void setCaptureCamera(CaptureCamera captureCamera);

    /**
     * Returns the current video capture camera
     */
    CaptureCamera getCaptureCamera();

    /**
     * While the call is Talking, turns video on or off and shows or hides the local view to match.
     *
     * @return whether video is on afterwards
     */
    boolean toggleVideo();

    boolean isLocalVideoEnabled();

    /**
     * Whether the engine last reported a camera selected.
     */
    boolean isCameraSelected();

    /**
     * Forgets the local view's container and removes the local view from it.
     */
    void releaseLocalView();

    /**
     * Forgets the remote view's container and removes the remote view from it.
     */
    void releaseRemoteView();

    /**
     * Shows the remote video in the given container.
     *
     * @param isOverlay whether the video surface is placed as a media overlay (z-order).
     * @param viewGroup View that displays the video.
     */
    void setRemoteView(boolean isOverlay, ViewGroup viewGroup);

    void setLocalView(boolean isOverlay, ViewGroup viewGroup);

    /**
     * Adds listener to receive video status
     *
     * @param listener the listener to add
     */
    void addListener(Listener listener);

    /**
     * Removes listener
     *
     * @param listener the listener to remove
     */
    void removeListener(Listener listener);

}
