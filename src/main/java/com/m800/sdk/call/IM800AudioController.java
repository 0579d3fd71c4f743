package com.m800.sdk.call;

/**
 * Controller for managing audio.
 */
public interface IM800AudioController {

    /**
     * The callback carries only the speaker flag and has no parameter for mute state.
     */
    interface Listener {
        void onAudioChanged(boolean isSpeaker);
    }

    /**
     * Sets whether the speaker should be turned on or off.
     *
     * @param isOn {@code true} to turn on, or {@code false} to off.
     */
    void setSpeakerOn(boolean isOn);

    /**
     * Returns whether the speaker is turned on or off.
     */
    boolean isSpeakerOn();

    /**
     * Sets whether the microphone should be muted or not.
     *
     * @param muted whether to mute the microphone.
     */
    void setMuted(boolean muted);

    /**
     * Returns whether the microphone is muted or not.
     */
    boolean isMuted();

}
