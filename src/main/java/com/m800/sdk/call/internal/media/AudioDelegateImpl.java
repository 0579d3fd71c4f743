package com.m800.sdk.call.internal.media;

import com.m800.msme.api.M800Audio;
import com.m800.msme.api.M800AudioDelegate;

/**
 * Handling delegate stuff from msme audio
 */
public class AudioDelegateImpl implements M800AudioDelegate{

    private M800Audio audio;
    private AudioListener listener;

    public interface AudioListener {
        void onHeadsetConnectionChanged(boolean connected);
    }

    public AudioDelegateImpl(M800Audio audio) {
        this.audio = audio;
        // Registers itself as the audio's delegate on construction.
        this.audio.addDelegate(this);
    }

    public boolean isHeadsetConnected() {
        // With the live AudioImpl, isBluetoothOn reports a wired headset and isSpeakerphoneOn a
        // Bluetooth headset.
        return audio != null && (audio.isBluetoothOn() || audio.isSpeakerphoneOn());
    }

    @Override
    public void onBluetoothAudioChanged(boolean connected) {
        // Bluetooth and wired headset changes both reach the same callback, so the listener cannot
        // tell which one changed.
        notifyListener(connected);
    }

    @Override
    public void onAudioFocusChanged(int focusChange) {

    }

    @Override
    public void onWiredHeadsetChanged(boolean plugged) {
        notifyListener(plugged);
    }

    private void notifyListener(boolean connected) {
        if (listener != null) {
            listener.onHeadsetConnectionChanged(connected);
        }
    }

    /**
     * Holds one listener; a new one replaces the old, and null stops notifications.
     */
    public void setListener(AudioListener listener) {
        this.listener = listener;
    }
}
