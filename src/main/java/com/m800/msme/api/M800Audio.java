/*
 * Declares audio control for calls: muting, speaker and communication mode, route queries, binding
 * an AudioDevice to an MSMEAudio object, and a disconnect sound.
 */
package com.m800.msme.api;

import com.m800.msme.audio.AudioDevice;
import com.m800.msme.jni.MSMEAudio;

/**
 * Change notifications go to the M800AudioDelegate passed to addDelegate.
 */
public interface M800Audio {

    void mute();

    void bind(AudioDevice device, MSMEAudio audioproxyjni);

    void addDelegate(M800AudioDelegate delegate);

    void setSpeaker(boolean on);

    void setCommunicationMode(boolean commMode, boolean force, String callId);

    void unmute();

    boolean isSpeakerphoneOn();

    boolean isBluetoothOn();

    void playDisconnect();
}
