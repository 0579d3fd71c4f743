package com.elvavo.elvavo.im.fragment.chatRoom.audio;

import java.io.File;

/**
 * Turns a finished recording into an outgoing chat room message.
 */
public interface AudioPanelPresenter {
    /**
     * Send audio file to chat room
     */
    void sendAudioFile(File file);
}
