/*
 * Finds a media integration by reflection when the class first loads and reports whether a call
 * engine is usable. The static block builds the integration by class name, derives the Spirit and
 * WebRTC flags from its engine type, then loads native libraries, clearing both flags if that
 * throws. initialize and createSurfaceView forward to the integration.
 */
package com.m800.msme.audio;

import android.content.Context;
import android.view.SurfaceView;

import com.m800.msme.api.Log;

public class CallEngine {
    public final static boolean spiritSupported;
    public final static boolean webRtcSupported;

    private static MediaIntegration integration;

    static {
        try {
            integration = (MediaIntegration) Class.forName("com.m800.msme.android.M800AndroidIntegration").newInstance();
        } catch (ClassNotFoundException e) {
            Log.error("M800", "ClassNotFound", e);
        } catch (InstantiationException | IllegalAccessException  e) {
            Log.error("M800", "Error:", e);
        }


        boolean isSpiritSupported = integration != null && integration.getEngineType().equals(EngineType.Spirit);
        boolean isWebRtcSupported = integration != null && integration.getEngineType().equals(EngineType.WebRTC);

        try {
            // If reflection failed, integration is null, and the resulting exception is caught by
            // the Throwable handler, which leaves both flags false.
            integration.loadLibraries();
        } catch (Throwable t) {
            Log.warn("M800", "Cannot load Call libs!!!", t);
            isSpiritSupported = false;
            isWebRtcSupported = false;
        }

        spiritSupported = isSpiritSupported;
        webRtcSupported = isWebRtcSupported;
    }

    public static void initialize(Context context) {
        integration.initialize(context);
    }

    /**
     * True when either engine flag survived the library load.
     */
    public static boolean isSupported() {
        return spiritSupported || webRtcSupported;
    }

    public static SurfaceView createSurfaceView(Context context, boolean isRemote) {
        return integration.createSurfaceView(context, isRemote);
    }

}
