package com.elvavo.filetransfer;

/**
 * Get Download/Upload Progress
 *
 */
public interface ProgressListener {

    /**
     * A listener that also wants to know the room and message before a transfer starts.
     */
    interface TransferWillStart {
        void transferWillStart(String roomId, String messageId);
    }

    /**
     * Notify caller the transfer has started
     *
     * @param path Local file path
     * @param contentSize size in bytes of the file
     */
    void onStarted(String path, long contentSize);

    /**
     * Call this method periodically to notify caller of current transfer progress
     *
     * @param totalBytes number of bytes read so far
     */
    void onProgress(long totalBytes);

    /**
     * Notify caller this transfer has finished. Despite the name this is the success report (a
     * download gives status 200, its URL and the local file path); failures go to onError.
     *
     * @param errorCode Status of the finished transfer
     * @param errorMessage The transfer's URL, or other text the sender passes
     * @param detail Detail information, such as the local file path
     */
    void onFailed(int errorCode, String errorMessage, String detail);

    /**
     * Notify caller there's an error
     *
     * @param errorCode Reason why transfer has failed
     * @param errorMessage Error message
     */
    void onError(int errorCode, String errorMessage);
}
