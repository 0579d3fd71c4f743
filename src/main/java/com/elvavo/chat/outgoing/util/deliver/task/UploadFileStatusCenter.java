/*
 * Central point for outgoing file upload state and notifications. A map keyed by upload id records
 * whether each upload is done. Two copy-on-write listener sets receive broadcasts: process
 * listeners get start, error and complete events, and transfer listeners get started, progress,
 * finished and failed events, each tagged as outgoing. Progress events are forwarded until
 * setUploadDone marks that file id as done. An id never registered with startUpload counts as not
 * done, so its progress is always forwarded.
 */
package com.elvavo.chat.outgoing.util.deliver.task;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.filetransfer.M800MessageFileTransferListener;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class UploadFileStatusCenter {

    /**
     * Copy-on-write sets ignore duplicate registrations and let notifications iterate while other
     * threads add listeners.
     */
    private final Set<M800MessageFileTransferListener> transferListeners;
    private final Set<ProcessFileListener> processFileListeners;
    private final Map<String, UploadProgress> uploadProgressMap;

    public UploadFileStatusCenter() {
        transferListeners = new CopyOnWriteArraySet<M800MessageFileTransferListener>();
        processFileListeners = new CopyOnWriteArraySet<ProcessFileListener>();
        uploadProgressMap = new ConcurrentHashMap<String, UploadProgress>();
    }

    public void addTransferListener(M800MessageFileTransferListener listener) {
        transferListeners.add(listener);
    }

    public void addProcessFileListener(ProcessFileListener listener) {
        processFileListeners.add(listener);
    }

    public void notifyStart(String uploadId, String jid) {
        for (ProcessFileListener listener: processFileListeners) {
            listener.onStart(uploadId, jid);
        }
    }

    public void notifyComplete(String uploadId, String jid) {
        for (ProcessFileListener listener: processFileListeners) {
            listener.onComplete(uploadId, jid);
        }
    }

    public void notifyError(String uploadId, String jid) {
        for (ProcessFileListener listener: processFileListeners) {
            listener.onError(uploadId, jid);
        }
    }

    /**
     * True for any registered upload, finished or not; isUploadInProgress is the check that
     * excludes finished uploads.
     */
    public boolean containsUpload(String jid) {
        return uploadProgressMap.containsKey(jid);
    }

    /**
     * An unknown id yields false, the same result as a registered upload that is still running.
     */
    public boolean isUploadDone(String jid) {
        UploadProgress progress = uploadProgressMap.get(jid);
        return progress != null ? progress.isDone() : false;
    }

    /**
     * Registering the same id again replaces its entry, which resets a finished upload to not
     * done.
     */
    public void startUpload(String jid) {
        uploadProgressMap.put(jid, new UploadProgress());
    }

    public boolean isUploadInProgress(String jid) {
        UploadProgress progress = uploadProgressMap.get(jid);
        return progress != null && !progress.isDone();
    }

    /**
     * Does nothing for an id that was never started or has been removed, so calling it before
     * startUpload has no effect.
     */
    public void setUploadDone(String jid, boolean done) {
        UploadProgress progress = uploadProgressMap.get(jid);
        if (progress != null) {
            progress.setDone(done);
        }
    }

    public void notifyTransferStarted(String messageId, String url, String thumbUrl, long fileSize) {
        for (M800MessageFileTransferListener listener: transferListeners) {
            listener.transferStarted(messageId, url, thumbUrl, fileSize, IM800Message.MessageDirection.OUTGOING);
        }
    }

    /**
     * The check uses fileId as the map key; once that entry is registered and marked done, no
     * listener hears of further progress.
     */
    public void notifyTransferProgress(String messageId, String fileId, long bytesTransferred, long totalBytes) {
        if (!isUploadDone(fileId)) {
            for (M800MessageFileTransferListener listener: transferListeners) {
                listener.transferred(messageId, fileId, bytesTransferred, totalBytes, IM800Message.MessageDirection.OUTGOING);
            }
        }
    }

    public void removeUpload(String jid) {
        if(uploadProgressMap != null)
            uploadProgressMap.remove(jid);
    }

    public void notifyTransferFinished(String messageId, String fileUrl, int fileType, String fileId, String thumbFileUrl) {
        for (M800MessageFileTransferListener listener: transferListeners) {
            listener.transferFinished(messageId, fileUrl, fileType, fileId, thumbFileUrl, IM800Message.MessageDirection.OUTGOING);
        }
    }

    public void notifyTransferFailed(String messageId, String fileId, int reason, String value) {
        for (M800MessageFileTransferListener listener: transferListeners) {
            listener.transferFailed(messageId, fileId, reason, value, IM800Message.MessageDirection.OUTGOING);
        }
    }

    public interface ProcessFileListener {

        void onStart(String fileId, String url);

        void onError(String fileId, String url);

        void onComplete(String fileId, String url);
    }

    /**
     * Keeps the done flag in an AtomicBoolean so that a value written on one thread is seen by
     * readers on another.
     */
    private static class UploadProgress {
        private AtomicBoolean done = new AtomicBoolean(false);
        public boolean isDone() {
            return done.get();
        }
        public void setDone(boolean done) {
            this.done.set(done);
        }
    }
}
