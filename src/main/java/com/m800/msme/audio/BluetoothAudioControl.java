package com.m800.msme.audio;

/**
 * In BluetoothController, setAudioEnabled is ignored and isHeadsetConnected returns false until
 * start() has succeeded and the headset service has connected.
 */
public interface BluetoothAudioControl {
    /**
     * Starts controller, connects to Android bluetooth service.
     */
    void start();

    /**
     * Sets listener to receive audio state events.
     */
    void setListener(BluetoothAudioControl.AudioStateListener listener);

    /**
     * Enables/disables bluetooth audio mode.
     */
    void setAudioEnabled(boolean enabled);

    /**
     * Checks if bluetooth headset is connected.
     *
     * @return True if Bluetooth headset is connected.
     */
    boolean isHeadsetConnected();

    /**
     * Notifies of bluetooth audio state changes.
     */
    public static interface AudioStateListener {
        /**
         * Notifies of bluetooth audio state changes.
         *
         * @param connected True if audio is connected.
         */
        void onAudioStateChanged(boolean connected);
    }
}
