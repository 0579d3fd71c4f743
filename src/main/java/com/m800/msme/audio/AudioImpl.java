/*
 * Implements the public M800Audio facade by forwarding calls to a bound AudioDevice and MSMEAudio,
 * and sending delegate registration to the AudioSessionProvider given at construction. Until bind
 * supplies them both targets are null, so the control calls only log and the boolean queries
 * return false.
 */
package com.m800.msme.audio;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800AudioDelegate;
import com.m800.msme.jni.MSMEAudio;

public class AudioImpl implements M800Audio {

    private MSMEAudio msmeAudio;
    private AudioDevice audioDevice;
    private AudioSessionProvider sessionProvider;

    /**
     * Package-private constructor; the provider is stored without a null check and used by
     * addDelegate.
     */
    AudioImpl(AudioSessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    @Override
    public void bind(AudioDevice device, MSMEAudio audio) {
        // Replaces both targets; passing null for either turns its calls back into no-ops.
        audioDevice = device;
        msmeAudio = audio;
    }

    @Override
    public void addDelegate(M800AudioDelegate delegate) {
        Log.debug("M800Client", "addAudioDelegate");
        sessionProvider.addDelegate(delegate);
    }

    @Override
    public void mute() {
        Log.debug("M800Client", "Mute");
        if (msmeAudio != null) {
            msmeAudio.mute();
        }
    }

    @Override
    public void unmute() {
        Log.debug("M800Client", "UnMute");
        if (msmeAudio != null) {
            msmeAudio.unmute();
        }
    }

    @Override
    public void setCommunicationMode(boolean enable, boolean forceChange, String sessionId) {
        Log.debug("M800Client", "setCommunicationMode");
        if (audioDevice != null) {
            // The device decides whether the call changes anything, since it may ignore a repeated
            // mode unless forced.
            audioDevice.setCommunicationMode(enable, forceChange, sessionId);
        }
    }

    @Override
    public void setSpeaker(boolean enable) {
        Log.debug("M800Client", "setSpeaker:" + String.valueOf(enable));
        if (audioDevice != null) {
            audioDevice.setSpeakerphone(enable);
        }
    }

    @Override
    public boolean isSpeakerphoneOn() {
        return (audioDevice != null) && audioDevice.isBluetoothHeadsetConnected();
    }

    @Override
    public boolean isBluetoothOn() {
        return (audioDevice != null) && audioDevice.isWiredHeadsetConnected();
    }

    @Override
    public void playDisconnect() {
        Log.debug("M800Client", "playStop");
        if (audioDevice != null) {
            audioDevice.playDisconnect();
        }
    }
}
