package com.m800.msme.api;

public interface M800AudioDelegate {

    /**
     * focusChange is the raw AudioManager focus change code.
     */
    void onAudioFocusChanged(int focusChange);

    void onBluetoothAudioChanged(boolean connected);

    void onWiredHeadsetChanged(boolean plugged);
}
