/*
 * Receives each meter reading, and 0 when metering stops.
 */
package com.elvavo.elvavo.utils.media.audio;

public interface AudioRecorderVoiceLevelListener {
    void onVoiceLevel(double voiceLevel);
}
