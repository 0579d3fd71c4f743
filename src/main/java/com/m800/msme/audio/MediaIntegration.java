package com.m800.msme.audio;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Contract CallEngine instantiates by name: loads libraries, reports engine type, initializes,
 * creates surfaces.
 */
public interface MediaIntegration {
    void initialize(Context context);
    void loadLibraries();
    EngineType getEngineType();
    SurfaceView createSurfaceView(Context context, boolean isRemote);
}
