/*
 * Places the local camera view and the remote video view into ViewGroups supplied by the caller
 * during a call, and forwards camera and media commands to a VideoController bridge. The first
 * setVideoContainer call for a side records a slot and hands a provider surface to the call
 * through setVideoSurface. The surface joins the layout only after setLocalSurface or
 * setRemoteSurface queues onSurfaceViewReady on the executor, which stores the view in
 * surfaceViews. Once a side has both a slot and a view, later calls move or hide that view instead
 * of registering it again. Video-state callbacks from the bridge go out to the registered
 * listeners until detach.
 */
package com.m800.sdk.call.internal.media;

import android.view.SurfaceView;
import android.view.ViewGroup;

import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800Client;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800CallVideoController;
import com.m800.sdk.call.internal.CallSessionStateManager;
import com.m800.sdk.call.internal.logging.AbstractLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

import static com.m800.sdk.call.internal.util.Preconditions.requireNonNull;

public class CallVideoControllerImpl extends BaseMediaController implements IM800CallVideoController, VideoController.VideoListener {

    private static final String TAG = "f";

    /**
     * Holds one slot per side, with the target container and the overlay flag. setVideoContainer
     * creates the slot and releaseVideoContainer removes it.
     */
    private Map<VideoSide, VideoContainerSlot> surfaceHolders = new HashMap<>();
    /**
     * Filled only by onSurfaceViewReady. Hiding, showing and moving a view take effect only when
     * both this map and surfaceHolders have an entry for the side.
     */
    private Map<VideoSide, SurfaceView> surfaceViews = new HashMap<>();

    private M800Call call;
    /**
     * A copy-on-write set, so a listener can add or remove listeners while onVideoStateChanged is
     * iterating. A listener added twice is stored once.
     */
    private Set<Listener> listeners;

    private VideoController bridge;

    private SurfaceViewProvider surfaceProvider;

    public CallVideoControllerImpl(CallSessionStateManager sessionStateManager,
                                   Executor executor,
                                   AbstractLogger logger,
                                   M800Call call,
                                   VideoController videoController,
                                   SurfaceViewProvider surfaceViewProvider) {
        super(sessionStateManager, executor, logger);
        listeners = new CopyOnWriteArraySet<>();
        this.call = call;
        bridge = videoController;
        surfaceProvider = surfaceViewProvider;
        // The bridge keeps calling back into this object from here on, until detach unregisters
        // it.
        bridge.addListener(this);
    }

    enum VideoSide {
        LOCAL,
        REMOTE
    }

    @Override
    public CaptureCamera getCaptureCamera() {
        return bridge.getCamera();
    }

    @Override
    public void setCaptureCamera(CaptureCamera c) {
        bridge.setCamera(c);
    }

    /**
     * Outside the Talking state the toggle is ignored and the current state is returned. Example:
     * while Talking with video on, toggleVideo returns false and hideVideoSurface(LOCAL, true)
     * takes the local view out of its container.
     */
    @Override
    public boolean toggleVideo() {
        boolean newState = bridge.isVideoOn();
        if (call.getState() == M800Call.M800CallState.Talking) {
            newState = bridge.toggleVideo();
            hideVideoSurface(VideoSide.LOCAL, !newState);
        }
        return newState;
    }

    @Override
    public boolean isLocalVideoEnabled() {
        return bridge.isVideoOn();
    }

    @Override
    public boolean isCameraSelected() {
        return bridge.isCameraSelected();
    }

    @Override
    public void setLocalView(boolean isOverlay, ViewGroup container) {
        setVideoContainer(isOverlay, VideoSide.LOCAL, container);
    }

    @Override
    public void releaseLocalView() {
        releaseVideoContainer(VideoSide.LOCAL);
    }

    @Override
    public void setRemoteView(boolean isOverlay, ViewGroup container) {
       setVideoContainer(isOverlay, VideoSide.REMOTE, container);
    }

    @Override
    public void releaseRemoteView() {
        releaseVideoContainer(VideoSide.REMOTE);
    }

    /**
     * Camera selection is dropped unless the call is Talking.
     */
    public void selectCamera(M800Client.M800VideoCameraSelection selection) {
        if (call.getState() == M800Call.M800CallState.Talking) {
            bridge.onCameraSelected(selection);
        }
    }

    /**
     * Passes the camera-selected flag and this call's id to every registered listener.
     */
    @Override
    public void onVideoStateChanged(boolean cameraSelected) {
        for (Listener l: listeners) {
            l.onVideoStateChanged(
                    cameraSelected,
                    call.getCallId());
        }
    }

    public void setMedia(Set<IM800CallSession.Media> media) {
        bridge.setMedia(media);
    }

    public void updateMedia(Set<IM800CallSession.Media> media) {
        bridge.updateMedia(media);
    }

    /**
     * Swaps in a new empty set instead of clearing the old one, so a loop already running over the
     * old set finishes with the old listeners.
     */
    public void detach() {
        bridge.removeListener(this);
        listeners = new CopyOnWriteArraySet<>();
    }

    /**
     * Does nothing until the side has both a slot with a container and a ready view. To show the
     * view, it is first detached from any current parent, because Android throws when a view that
     * already has a parent is added.
     */
    private void hideVideoSurface(VideoSide side ,boolean isHide){
        requireNonNull(side);

        final VideoContainerSlot slot = surfaceHolders.get(side);
        final SurfaceView view = surfaceViews.get(side);
        final ViewGroup container = slot != null ? slot.container : null;

        if(slot == null || view == null || container == null){
            return;
        }

        logger.logDebug(TAG, "hideVideoSurface: " + isHide);

        if(isHide){
            container.removeView(view);
            return;
        }

        if(view.getParent() != null && view.getParent() instanceof ViewGroup){
            ((ViewGroup)view.getParent()).removeView(view);
        }

        container.addView(view);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private SurfaceView getSurfaceView(boolean localSurface) {
        if (localSurface) {
            return surfaceProvider.getLocalSurface();
        }

        return surfaceProvider.getRemoteSurface();
    }

    /**
     * The overlay flag is applied to the surface in onSurfaceViewReady and again on each container
     * change.
     */
    static class VideoContainerSlot {
        boolean zOrderOverlay;
        ViewGroup container;

        VideoContainerSlot(boolean isOverlay, ViewGroup container) {
            this.zOrderOverlay = isOverlay;
            this.container = container;
        }
    }

    /**
     * Takes one of two paths. If the side has no slot yet, or its view is not ready yet, a new
     * slot replaces any old one and the surface is registered with the call again. Otherwise the
     * existing view moves into the new container.
     */
    private void setVideoContainer(boolean isOverlay, VideoSide side, ViewGroup container) {

        requireNonNull(side);
        requireNonNull(container);

        final VideoContainerSlot slot = surfaceHolders.get(side);
        final SurfaceView surfaceView = this.surfaceViews.get(side);

        if (slot != null &&
                surfaceView != null) {//already add view and set surface

            if (slot.container != null) {
                if (container == slot.container) {
                    //same view no change ,do nothing
                    logger.logDebug(TAG, "setVideoContainer set before. no need to set again:" + side + " " + container);
                    return;
                }

                slot.container.removeView(surfaceView);//remove from old container if any
            }

            slot.container = container;

            // The remote view is always shown. The local view is added only while local video is
            // on, so a container change made while video is off leaves it out until toggleVideo
            // shows it.
            if (side == VideoSide.REMOTE || isLocalVideoEnabled()) {
                if (surfaceView.getParent() != null && surfaceView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
                }
                slot.container.addView(surfaceView);
            }
            logger.logDebug(TAG, "setVideoContainer addView:" + side + " " + surfaceView);
            slot.zOrderOverlay = isOverlay;
            // The overlay setting is reapplied even when the view was not added, so it is already
            // correct when toggleVideo shows the view later.
            surfaceView.setZOrderMediaOverlay(isOverlay);

        } else {
            surfaceHolders.put(side, new VideoContainerSlot(isOverlay, container));

            // The provider is asked for the local surface exactly when side is LOCAL, and for the
            // remote surface otherwise.
            SurfaceView videoSurfaceView = getSurfaceView(side == VideoSide.LOCAL);

            M800Call.M800VideoSurfaceType surfaceType = null;

            switch (side) {
                case LOCAL:
                    surfaceType = M800Call.M800VideoSurfaceType.M800_LOCAL_CAMERA_SURFACE;
                    break;
                case REMOTE:
                    surfaceType = M800Call.M800VideoSurfaceType.M800_REMOTE_VIDEO_SURFACE;
                    break;
            }

            // Only tells the call engine about the surface. The view goes into the container
            // later, in onSurfaceViewReady.
            call.setVideoSurface(
                    videoSurfaceView,
                    surfaceType,
                    1L,
                    0L,
                    0L,
                    100L,
                    100L,
                    M800Call.M800VideoScalingMode.M800_VIDEO_SCALING_AUTOMATIC_EDGE);
        }
    }

    /**
     * Removes the slot and takes the view out of its container, but keeps the surfaceViews entry.
     * Because the slot is gone, the next setVideoContainer for this side goes down the
     * registration path again.
     */
    private void releaseVideoContainer(VideoSide side) {
        logger.logDebug(TAG, "releaseVideoContainer:" + side);
        requireNonNull(side);

        final VideoContainerSlot slot = surfaceHolders.get(side);
        final SurfaceView surfaceView = this.surfaceViews.get(side);

        if (slot != null) {
            surfaceHolders.remove(side);

            if (slot.container != null && surfaceView != null) {
                logger.logDebug(TAG, "releaseVideoContainer removeView:" + side + " " + surfaceView);
                slot.container.removeView(surfaceView);
            }
        }
    }

    /**
     * Called once a surface is ready. Placement runs later on the executor.
     */
    public void setLocalSurface(SurfaceView surfaceView) {
        onSurfaceViewReady(surfaceView, VideoSide.LOCAL);
    }

    public void setRemoteSurface(SurfaceView surfaceView) {
        onSurfaceViewReady(surfaceView, VideoSide.REMOTE);
    }

    /**
     * Skipped when the view already has a parent, or when no slot with a container exists for the
     * side. In that case the view is not recorded, so setVideoContainer must come first. The
     * overlay flag is set before the view is added, and MATCH_PARENT makes the view fill the
     * container.
     */
    private void onSurfaceViewReady(final SurfaceView surfaceView, final VideoSide side) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (surfaceView.getParent() != null) {
                    return;
                }

                final VideoContainerSlot slot = surfaceHolders.get(side);
                if (slot == null || slot.container == null) {
                    return;
                }

                surfaceView.setZOrderMediaOverlay(slot.zOrderOverlay);

                surfaceViews.put(side, surfaceView);
                slot.container.addView(surfaceView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                logger.logDebug(TAG, "onSurfaceViewReady addView:"
                        + side + " " + surfaceView +
                        " " + surfaceViews.size());
            }
        });
    }
}
