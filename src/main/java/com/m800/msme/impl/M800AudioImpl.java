/*
 * Implements the public audio interface as a thin facade. Mute and unmute go to the native audio
 * reference, while communication mode, the disconnect tone, the speaker and route queries go to
 * the Android audio director singleton. Delegate registration is handed to the shared audio event
 * center, which keeps delegates weakly. No state is kept besides the singleton map, so the order
 * of calls does not matter.
 */
package com.m800.msme.impl;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800AudioDelegate;
import com.m800.msme.api.M800AudioRoutes;
import com.m800.msme.audio.AudioDevice;
import com.m800.msme.jni.MSMEAudio;

import java.util.HashMap;
import java.util.Map;

public class M800AudioImpl implements M800Audio {
    private static Map<String, M800AudioImpl> _allAudios = new HashMap<String, M800AudioImpl>();

    /**
     * The first call creates the instance and stores it under a fixed key, so each later call
     * returns that same object.
     */
    public static M800Audio getInstance() {
        String key = "MSMEAudio-Singleton";
        M800AudioImpl au = _allAudios.get(key);
        if (au == null) {
            au = new M800AudioImpl();
            _allAudios.put(key, au);
        }
        return au;
    }


    private M800AudioImpl(){

    }
    public void mute() {
        Log.d("M800Client", "Mute");
        // The native audio reference is fetched on every call rather than cached, which is why
        // bind has nothing to store.
        MSMEAudio audio = MSMEAudio.getAudioRef();
        audio.mute();
    }

    public void unmute() {
        Log.d("M800Client", "UnMute");
        MSMEAudio audio = MSMEAudio.getAudioRef();
        audio.unmute();
    }

    public void setCommunicationMode(boolean comm, boolean playSound, String callId) {
        Log.d("M800Client", "setCommunicationMode");
        M800AndroidAudioDirectorImpl audioDirector = M800AndroidAudioDirectorImpl.getInstance();
        // The call event center also reaches this through the factory. It passes true before media
        // starts and false when a call terminates, with that call's id and playSound false.
        audioDirector.setCommunicationMode(comm, playSound, callId);
    }

    public void playDisconnect() {
        Log.d("M800Client", "playStop");
        M800AndroidAudioDirectorImpl audioDirector = M800AndroidAudioDirectorImpl.getInstance();
        audioDirector.playDisconnect();
    }

    public void setSpeaker(boolean on) {
        Log.d("M800Client", "setSpeaker:" + String.valueOf(on));
        M800AndroidAudioDirectorImpl audioDirector = M800AndroidAudioDirectorImpl.getInstance();
        audioDirector.setSpeaker(on);
    }

    public void bind(AudioDevice device, MSMEAudio audioproxyjni) {
        // Nothing to keep: the native audio and the director singleton are looked up on each call.
    }

    public void addDelegate(M800AudioDelegate delegate) {
        Log.d("M800Client", "addAudioDelegate");
        M800AudioEventCenter.getInstance().addAudioDelegate(delegate);
    }

    public boolean isSpeakerphoneOn() {
        // Speaker state is read from the director's current route, so any other route, Bluetooth
        // included, reports false.
        return M800AndroidAudioDirectorImpl.getInstance().getRoute() == M800AudioRoutes.SPEAKER;
    }

    public boolean isBluetoothOn() {
        return M800AndroidAudioDirectorImpl.getInstance().getRoute() == M800AudioRoutes.BLUETOOTH;
    }


}
