/*
 * Tracks whether video is on, which capture camera is chosen and whether the engine reports a
 * camera selected, and sends camera choices to the call engine. Media updates either switch video
 * on with the front camera or just clear the flag. toggleVideo and setCamera act only while the
 * session state manager reports active. Engine camera-selection reports come in through
 * onCameraSelected and are passed straight to the listeners.
 */
package com.m800.sdk.call.internal.media;

import com.m800.msme.api.M800Client;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800CallVideoController;
import com.m800.sdk.call.internal.CallEngine;
import com.m800.sdk.call.internal.CallSessionStateManager;
import com.m800.sdk.call.internal.util.Preconditions;
import com.m800.sdk.call.internal.logging.AbstractLogger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoController extends BaseMediaController {

    private static final String tag = VideoController.class.getSimpleName();

    public interface VideoListener {
        void onVideoStateChanged(boolean cameraSelected);
    }

    private final AtomicBoolean videoOn;
    private final AtomicBoolean cameraSelected;
    private IM800CallVideoController.CaptureCamera camera;

    private CallEngine videoEngine;

    private Set<VideoListener> listeners;

    /**
     * Holds the same logger as the inherited logger field; setCamera logs through it.
     */
    private AbstractLogger logger2;


    public VideoController(AbstractLogger logger, Executor executor, CallEngine engine, CallSessionStateManager sessionStateManager) {
        super(sessionStateManager, executor, logger);

        this.listeners = new CopyOnWriteArraySet<>();
        this.camera = IM800CallVideoController.CaptureCamera.FRONT;

        this.logger2 = logger;
        this.videoEngine = engine;
        this.videoOn = new AtomicBoolean(false);
        this.cameraSelected = new AtomicBoolean(false);
    }

    public void setMedia(Set<IM800CallSession.Media> media) {
        updateMedia(media);
    }

    /**
     * Update the media types.
     */
    public void updateMedia(Set<IM800CallSession.Media> media) {
        // With video, the flag is set and the front camera selected on the engine even when the
        // session is not active; without video only the flag is cleared and no deselect is sent.
        if (media.contains(IM800CallSession.Media.VIDEO)) {
            videoOn.set(true);
            this.camera = IM800CallVideoController.CaptureCamera.FRONT;
            this.videoEngine.selectVideoCamera(M800Client.M800VideoCameraSelection.M800_VIDEO_CAMERA_FRONT);
        } else {
            videoOn.set(false);
        }
    }

    public void onCameraSelected(M800Client.M800VideoCameraSelection cameraSelection) {
        // Every selection other than DESELECT, including UNSPECIFIED, counts as selected.
        boolean selected = cameraSelection != M800Client.M800VideoCameraSelection.M800_VIDEO_CAMERA_DESELECT;
        this.cameraSelected.set(selected);

        // Listeners run on the calling thread, not through the executor.
        for (VideoListener listener : listeners) {
            listener.onVideoStateChanged(selected);
        }
    }

    public void addListener(VideoListener listener) {
        listeners.add(listener);
    }

    public void removeListener(VideoListener listener) {
        listeners.remove(listener);
    }

    public IM800CallVideoController.CaptureCamera getCamera() {
        return camera;
    }

    public void setCamera(IM800CallVideoController.CaptureCamera newCamera) {
        // A null camera throws before the active check; while inactive, the stored camera stays
        // unchanged.
        Preconditions.requireNonNull(newCamera);

        if (this.sessionStateManager.isActive()) {
            // UNSPECIFIED is what reaches the engine for any camera value other than FRONT or
            // BACK.
            M800Client.M800VideoCameraSelection cameraSelection = M800Client.M800VideoCameraSelection.M800_VIDEO_CAMERA_UNSPECIFIED;

            this.camera = newCamera;

            switch (this.camera) {
                case FRONT:
                    cameraSelection = M800Client.M800VideoCameraSelection.M800_VIDEO_CAMERA_FRONT;
                    break;
                case BACK:
                    cameraSelection = M800Client.M800VideoCameraSelection.M800_VIDEO_CAMERA_BACK;
                    break;
            }

            this.videoEngine.selectVideoCamera(cameraSelection);
            logger2.logDebug(tag, "selectCamera:" + cameraSelection);
        }
    }

    private void deselectCamera() {
        if (this.sessionStateManager.isActive()) {
            M800Client.M800VideoCameraSelection cameraSelection = M800Client.M800VideoCameraSelection.M800_VIDEO_CAMERA_DESELECT;
            this.videoEngine.selectVideoCamera(cameraSelection);
        }
    }

    /**
     * Re-sends the stored camera, so turning video back on restores the last FRONT or BACK choice.
     */
    private void applyCamera() {
        if (this.sessionStateManager.isActive()) {
            setCamera(this.camera);
        }
    }

    public boolean toggleVideo() {
        if (this.sessionStateManager.isActive()) {
            // Locking videoOn keeps the flip and the matching camera call together when two
            // toggles race.
            synchronized (videoOn) {
                videoOn.set(!videoOn.get());
                if (isVideoOn()) {
                    applyCamera();
                } else {
                    deselectCamera();
                }
            }
        }
        // While inactive nothing changes, and the current flag is returned.
        return videoOn.get();
    }

    public boolean isVideoOn() {
        return videoOn.get();
    }

    public boolean isCameraSelected(){
        return this.cameraSelected.get();
    }

}
