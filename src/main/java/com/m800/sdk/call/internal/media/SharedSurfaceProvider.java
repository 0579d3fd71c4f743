/*
 * Hands out one local and one remote video SurfaceView per process, each created from the client
 * factory on first request and then reused.
 */
package com.m800.sdk.call.internal.media;

import android.annotation.SuppressLint;
import android.view.SurfaceView;

import com.m800.msme.audio.M800ClientFactory;

public class SharedSurfaceProvider implements SurfaceViewProvider {
    /**
     * Static, so every provider instance and every call share the same two views. The lint
     * suppression covers holding a View in a static field.
     */
    @SuppressLint("StaticFieldLeak")
    private static SurfaceView localSurface;

    @SuppressLint("StaticFieldLeak")
    private static SurfaceView remoteSurface;

    @Override
    public SurfaceView getLocalSurface() {
        if (localSurface == null) {
            // The argument is true for the local view and false for the remote view.
            localSurface = M800ClientFactory.getVideoView(true);
        }
        return localSurface;
    }

    @Override
    public SurfaceView getRemoteSurface() {
        if (remoteSurface == null) {
            remoteSurface = M800ClientFactory.getVideoView(false);
        }
        return remoteSurface;
    }
}
