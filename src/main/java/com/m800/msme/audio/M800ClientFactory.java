package com.m800.msme.audio;

import android.content.Context;
import android.view.SurfaceView;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.jni.MSMEAudio;

/**
 * Factory for the {@link M800Client}, the {@link M800Audio}, client
 * configurations, client resources and video views of the call engine.
 */
public class M800ClientFactory {
    /**
     * All state here is static, shared process-wide, and never reset by this class.
     */
    private static Context clientContext;
    private static M800Audio audio = null;
    private static AudioDevice audioDirector = null;
    private static boolean audioControlsEnabled = false;

    /**
     * Takes effect only before the first createClient builds the audio director. Later calls are
     * logged and ignored.
     */
    public static void setAudioControlsEnabled(boolean enabled) {
        if (audioDirector == null) {
            audioControlsEnabled = enabled;
        } else {
            // audioDirector has been assigned, it's too late to change
            Log.debug("M800ClientFactory", "cannot change to enable/disable audio controls if audio director has been created");
        }

    }

    /**
     * The context is stored even when the engine is unsupported, so createClient never retries
     * this setup.
     */
    private static void setClientContext(Context context) {
        Log.debug("M800ClientFactory", "setClientContext()");
        clientContext = context;

        if (!CallEngine.isSupported()) {
            Log.error("M800ClientFactory", "ERROR:Call engine not loaded!");
            return;
        }
        CallEngine.initialize(context);

        Log.debug("M800ClientFactory", "setClientContext-Exit()");
    }

    public static Context getClientContext() {
        return clientContext;
    }

    /**
     * Creates and returns a valid instance of M800Client.
     * 
     * @return A {@link M800Client} instance if the call engine is loaded and
     *         the {@link M800Audio} has been created, null otherwise.
     */
    public static M800Client createClient(Context context) {
        // The factory keeps only the first context. Later contexts still go to the client wrapper.
        if (clientContext == null) {
            setClientContext(context);
        }

        if (!CallEngine.isSupported()) {
            Log.error("M800ClientFactory", "ERROR:Call engine not loaded!");
            return null;
        }

        // getAudio() must run first; otherwise no client is returned.
        if (audio == null) {
            Log.error("M800ClientFactory", "M800Audio not created!");
            return null;
        }

        M800Client m800Client = M800ClientImpl.createClientWithContext(context);
        if (audioDirector == null) {
            if (audioControlsEnabled) {
                audioDirector = new SystemAudioDirector();
            } else {
                audioDirector = new NullAudioDirector();
            }
        }

        // The director is attached to both the M800Audio and the native audio reference. This runs
        // each time isStarted() is false, which for NullAudioDirector is every call.
        if (!audioDirector.isStarted()) {
            audioDirector.initialize(context);
            audio.bind(audioDirector, MSMEAudio.getAudioRef());

            MSMEAudio audioRef = MSMEAudio.getAudioRef();
            if (audioRef != null) {
                audioRef.setAndriodAudioDirector(audioDirector);
            }
        }
        return m800Client;
    }

    /**
     * Returns a {@link M800Audio} object.
     * 
     * NOTE: The returned object is created once and reused by later calls.
     * 
     * @return A {@link M800Audio} object if the call engine is loaded, null
     *         otherwise.
     */
    public static M800Audio getAudio() {
        if (!CallEngine.isSupported()) {
            Log.error("M800ClientFactory", "ERROR:Call engine not loaded!");
            return null;
        }
        if (audio == null) {
            audio = new AudioImpl(AudioSessionProvider.getInstance());
        }
        return audio;
    }

    /**
     * Creates and returns a valid M800ClientConfiguration instance.
     * 
     * @return A {@link M800ClientConfiguration} instance if the call engine
     *         is loaded, null otherwise.
     */
    public static M800ClientConfiguration createConfiguration() {
        if (!CallEngine.isSupported()) {
            Log.error("M800ClientFactory", "ERROR:Call engine not loaded!");
            return null;
        }

        M800ClientConfiguration clientConfiguration = new ClientConfigurationImpl();
        return clientConfiguration;
    }

    /**
     * Creates and returns a valid M800ClientResource instance.
     * 
     * @return A {@link M800ClientConfiguration.M800ClientResource} instance if
     *         the call engine is loaded, null otherwise.
     */
    public static M800ClientConfiguration.M800ClientResource createResource() {
        if (!CallEngine.isSupported()) {
            Log.error("M800ClientFactory", "ERROR:Call engine not loaded!");
            return null;
        }
        M800ClientConfiguration.M800ClientResource clientResource = new ClientResourceImpl();
        return clientResource;
    }
    
    /* 
     * Creates the surface view for video
     *
     */
    public static SurfaceView getVideoView(final boolean bOverlay) {
        if (!CallEngine.isSupported()) {
            Log.error("M800ClientFactory", "ERROR:Call engine not loaded!");
            return null;
        }
        // Uses the context stored by the first createClient. Before that call the context is null.
        return CallEngine.createSurfaceView(clientContext, bOverlay);
    }
    
}
