package com.elvavo.filetransfer;

import com.elvavo.chat.message.IM800Message;

/**
 * Call-back interface for Message file transfer
 */
public interface M800MessageFileTransferListener {

    /**
     * Notify caller the transfer has started
     *
     * @param taskId task ID
     * @param chat Chat associated with the file transfer
     * @param message The message associated with this file
     * @param totalBytes size in bytes of the file
     * @param direction message direction
     */
    void transferStarted(String taskId, String chat, final String message, long totalBytes, IM800Message.MessageDirection direction);

    /**
     * Call this method periodically to notify caller of current transfer progress
     *
     * @param taskId task ID
     * @param message The message associated with this file
     * @param totalBytesRead number of bytes read so far
     * @param totalBytes total number of bytes to transfer
     * @param direction message direction
     */
    void transferred(String taskId, String message, long totalBytesRead, long totalBytes,
                     IM800Message.MessageDirection direction);

    /**
     * Notify caller this transfer's finished
     *
     * @param taskId task ID
     * @param message The message associated with this file
     * @param errorCode result code of the transfer
     * @param path Local file path
     * @param mimeType mime type of the file
     * @param direction message direction
     */
    void transferFinished(String taskId, String message, int errorCode, String path, final String mimeType,
                          IM800Message.MessageDirection direction);

    /**
     * Notify caller this transfer's failed
     *
     * @param taskId task ID
     * @param message The message associated with this file
     * @param errorCode Reason why transfer has failed
     * @param contentInfo The additional information
     * @param direction message direction
     */
    void transferFailed(String taskId, final String message, int errorCode, String contentInfo, IM800Message.MessageDirection direction);
}
