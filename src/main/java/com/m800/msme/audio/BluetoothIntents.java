/*
 * Reads Bluetooth and audio state extras from broadcast intents and turns state and mode codes
 * into log labels for BluetoothController. Each getter first checks the intent's action and throws
 * IllegalArgumentException on a mismatch, then returns the extra, falling back to a disconnected
 * value when the extra is absent. Each to-string method maps any code it does not list to
 * UNDEFINED.
 */
package com.m800.msme.audio;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;

public final class BluetoothIntents {

    public static int getHeadsetAudioState(Intent intent) {
        if (!BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
            throw new IllegalArgumentException("Intent does not contain headset audio state: " + intent);
        }
        // A missing extra reads as STATE_AUDIO_DISCONNECTED.
        return intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
    }

    public static int getHeadsetConnectionState(Intent intent) {
        if (!BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            throw new IllegalArgumentException("Intent does not contain headset connection state: " + intent);
        }
        // A missing extra reads as STATE_DISCONNECTED, which BluetoothController handles by
        // stopping SCO.
        return intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
    }

    public static int getScoAudioState(Intent intent) {
        if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
            throw new IllegalArgumentException("Intent does not contain SCO audio state: " + intent);
        }
        // A missing extra reads as DISCONNECTED, which in BluetoothController turns routing off
        // and notifies the listener with false.
        return intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
    }

    /**
     * Labels the value from AudioManager.getMode for logs, covering the six mode constants listed
     * here.
     */
    public static String audioModeToString(int mode) {
        switch (mode) {
            case AudioManager.MODE_CURRENT:
                return "CURRENT";
            case AudioManager.MODE_INVALID:
                return "INVALID";
            case AudioManager.MODE_IN_CALL:
                return "IN_CALL";
            case AudioManager.MODE_IN_COMMUNICATION:
                return "IN_COMMUNICATION";
            case AudioManager.MODE_NORMAL:
                return "NORMAL";
            case AudioManager.MODE_RINGTONE:
                return "RINGTONE";
            default:
                return "UNDEFINED";
        }
    }

    /**
     * Labels the headset audio states carried by ACTION_AUDIO_STATE_CHANGED.
     */
    public static String a2dpStateToString(int state) {
        switch (state) {
            case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                return "CONNECTED";
            case BluetoothHeadset.STATE_AUDIO_CONNECTING:
                return "CONNECTING";
            case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                return "DISCONNECTED";
            default:
                return "UNDEFINED";
        }
    }

    public static String connectionStateToString(int state) {
        switch (state) {
            case BluetoothHeadset.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothHeadset.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothHeadset.STATE_DISCONNECTED:
                return "DISCONNECTED";
            case BluetoothHeadset.STATE_DISCONNECTING:
                return "DISCONNECTING";
            default:
                return "UNDEFINED";
        }
    }

    public static String scoStateToString(int state) {
        switch (state) {
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                return "CONNECTED";
            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                return "CONNECTING";
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                return "DISCONNECTED";
            // BluetoothController turns routing off on ERROR but does not notify the listener.
            case AudioManager.SCO_AUDIO_STATE_ERROR:
                return "ERROR";
            default:
                return "UNDEFINED";
        }
    }
}
