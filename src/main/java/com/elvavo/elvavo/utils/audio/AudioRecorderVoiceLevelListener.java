package com.elvavo.elvavo.utils.audio;

/**
 * Listener to monitor voice level
 */
public interface AudioRecorderVoiceLevelListener {

    /**
     * Called with each voice level reading as a double; the range and unit come from whichever
     * recorder invokes it.
     */
    public void onGetVoiceLevel(double voiceLevel);
}
