/*
 * Abstract audio device built on the native audio director base class. It adds the setup,
 * speakerphone, communication-mode, Bluetooth and headset-query operations that a concrete device
 * implements.
 */
package com.m800.msme.audio;

import android.content.Context;

import com.m800.msme.jni.MSMEAndroidAudioDirector;

public abstract class AudioDevice extends MSMEAndroidAudioDirector {

    public abstract void initialize(Context context);

    protected abstract void setSpeakerphone(boolean on);

    protected abstract void setCommunicationMode(boolean commMode, boolean force, String callId);

    protected abstract boolean isStarted();

    protected abstract void setBluetoothEnabled(boolean enabled);

    public abstract boolean isBluetoothHeadsetConnected();

    public abstract boolean isWiredHeadsetConnected();
}
