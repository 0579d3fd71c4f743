/*
 * An Asset that reads its audio duration and audio file path from its properties.
 */
package com.elvavo.elvavo.utils.asset;

public class VoiceSticker extends Asset {
    public Double getAudioDuration() {
        return Double.valueOf(getProperty("audioDuration").toString());
    }

    public String getAudioFilePath() {
        return getBasePath() + getProperty("rawAudioFile");
    }
}
