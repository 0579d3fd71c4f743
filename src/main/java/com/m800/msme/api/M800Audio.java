package com.m800.msme.api;

import com.m800.msme.audio.AudioDevice;
import com.m800.msme.jni.MSMEAudio;

/**
 * Change notifications go to the M800AudioDelegate passed to setDelegate.
 */
public interface M800Audio {

    void start();

    void bind(AudioDevice device, MSMEAudio audioproxyjni);

    void setDelegate(M800AudioDelegate delegate);

    void setMuted(boolean muted);

    void configure(boolean enableAEC, boolean enableAGC, String inputDevice);

    void stop();

    boolean isSpeakerphoneOn();

    boolean isBluetoothOn();

    void playDisconnect();
}
