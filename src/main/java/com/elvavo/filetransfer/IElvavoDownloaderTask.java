package com.elvavo.filetransfer;

/**
 * A download task, identified by the id returned from getTaskId.
 */
public interface IElvavoDownloaderTask {

    /**
     * Get the ID of the task.
     *
     * @return the task ID
     */
    String getTaskId();

}
