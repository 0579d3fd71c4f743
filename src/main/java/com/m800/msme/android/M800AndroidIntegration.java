/*
 * Supplies the Android media setup for a WebRTC engine type: it loads the native library msmeVie
 * and passes the Context, and for surfaces the isLocal flag, straight on to CSceDemoLibrary.
 */
package com.m800.msme.android;

import android.content.Context;
import android.view.SurfaceView;

import com.m800.msme.audio.EngineType;
import com.m800.msme.audio.MediaIntegration;

import media5.m5t.sce.demo.CSceDemoLibrary;

public class M800AndroidIntegration implements MediaIntegration {

    private static final EngineType engineType = EngineType.WebRTC;

    @Override
    public EngineType getEngineType() {
        return engineType;
    }

    @Override
    public void loadLibraries() {
        System.loadLibrary("msmeVie");
    }

    @Override
    public void initialize(Context context) {
        CSceDemoLibrary.a(context);
    }

    @Override
    public SurfaceView createSurfaceView(final Context context, final boolean isLocal) {
        // The SurfaceView returned is whatever the library call builds for the given isLocal flag;
        // nothing is cached here.
        return CSceDemoLibrary.a(context, isLocal);
    }
}
