/*
 * Supplies the local and remote SurfaceViews that the video controller places into containers.
 */
package com.m800.sdk.call.internal.media;

import android.view.SurfaceView;

public interface SurfaceViewProvider {

    SurfaceView getLocalSurface();

    SurfaceView getRemoteSurface();
}
