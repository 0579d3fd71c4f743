package com.elvavo.filetransfer;

import com.google.common.collect.Maps;
import com.elvavo.Log;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * General flow of ElvavoDownload:
 *
 * 1. startDownload() will:
 *   1.1. add a listener to a map with a Key of taskId. With Key being taskId, only one download
 *        task for a single taskId can be added at a time.
 *   1.2. add the task of type T to a request queue. The requests are taken by a single executor thread,
 *        as long as the download semaphore grants a permit.
 *   1.3. the permit is given back when the download reports its end through the listener.
 *
 * 2. listener handling
 *   2.1. the listener added in the map is a weak reference, it's merely a book keeping of current ongoing download
 *        tasks. If the key (taskId) exists in the map while the map's value has been cleaned up by GC, the entry
 *        is treated as stale and removed.
 */
public abstract class ElvavoDownloader<T extends IElvavoDownloaderTask> {

    /**
     * Tag used for every log line from this class.
     */
    private final static String logTag = ElvavoDownloader.class.getSimpleName();

    private final LinkedBlockingQueue<ElvavoDownloaderListener<T>> requestQueue = new LinkedBlockingQueue<>();
    private final Map<String, WeakReference<ElvavoDownloaderListener<T>>> listeners = Maps.newConcurrentMap();
    private final Semaphore downloadSemaphore;
    private final int retryDelay;

    private Future<?> executorFuture = null;

    /**
     * count is the number of downloads that may run at once. The fair semaphore grants waiting
     * permits in arrival order. retryDelay is in milliseconds, as passed to Thread.sleep.
     */
    protected ElvavoDownloader(int count, int retryDelay) {
        this.downloadSemaphore = new Semaphore(count, true);
        this.retryDelay = retryDelay;
    }

    protected abstract void execute(ElvavoDownloaderListener<T> downloadListener);

    /**
     * Takes queued requests while the semaphore grants permits. Exits when no request arrives
     * within 10 seconds, so the executor thread is freed when the queue is done.
     */
    private final Runnable downloadLoop = new Runnable() {
        @Override
        public void run() {
            for (;;) {
                try {
                    // A permit is taken before a request is dequeued, so at most count downloads
                    // run. It is returned only by removeListener, which runs when a download
                    // reports onFailed or onError.
                    downloadSemaphore.acquire();
                } catch (InterruptedException e) {
                    Log.warn(logTag, "mDownloadTaskSemaphore.acquire() interrupted: " + e.getMessage());
                    return;
                }

                ElvavoDownloaderListener<T> handler;

                try {
                    // No download took the permit after an idle 10 seconds, so it is released and
                    // the loop ends. startDownload submits the loop again once this future is
                    // cleared or done.
                    handler = requestQueue.poll(10, TimeUnit.SECONDS);
                    if (handler == null) {
                        synchronized (ElvavoDownloader.this) {
                            handler = requestQueue.poll();
                            if (handler == null) {
                                executorFuture = null;
                                throw new InterruptedException("No more download request in the queue before timeout.");
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    Log.debug(logTag, "mDownloadRequestQueue.poll(): " + e.getMessage());
                    downloadSemaphore.release();
                    return;
                }

                // The permit stays held after execute returns, until the handler reports the end
                // of the download.
                ElvavoDownloader.this.execute(handler);
            }
        }
    };

    /**
     * Synchronized so the duplicate check, map update and loop restart happen together for
     * concurrent callers. A taskId whose handler is still alive is rejected with
     * DownloadInProgress and nothing is queued.
     */
    protected synchronized void startDownload(T task, ProgressListener progressListener) {
        final String taskId = task.getTaskId();

        WeakReference<ElvavoDownloaderListener<T>> ref;
        ref = listeners.get(taskId);
        if (ref != null) {
            // suppose to be no duplicated download.
            if (ref.get() != null) {
                if (progressListener != null)
                    progressListener.onError(FileDownload.DownloadError.DownloadInProgress.getCode(), null);
                return;
            } else {
                // The handler was collected, so the old entry is stale and the new request
                // replaces it.
                listeners.remove(taskId);
            }
        }

        ElvavoDownloaderListener<T> handler;
        handler = new ElvavoDownloaderListener<T>(this, task, progressListener);
        ref = new WeakReference<>(handler);
        listeners.put(taskId, ref);

        // The queue holds a strong reference to the handler until the loop takes it; the map holds
        // only a weak one.
        requestQueue.add(handler);

        if (executorFuture == null || executorFuture.isDone()) {
            executorFuture = ElvavoServiceExecutor.submit(downloadLoop);
        }
    }

    /**
     * Returns the caller's listener, which may itself be null. A collected handler also clears its
     * stale entry.
     */
    public ProgressListener getProgressListener(String taskId) {
        final WeakReference<ElvavoDownloaderListener<T>> ref = listeners.get(taskId);
        final ElvavoDownloaderListener<T> handler = ref == null ? null : ref.get();
        if (handler == null) {
            listeners.remove(taskId);
            return null;
        } else {
            return handler.listener;
        }
    }

    /**
     * A request still in the queue is removed so it never runs. A running one is cancelled with
     * interrupt only if its future was set. A null handler matches nothing in the queue.
     */
    public void cancelDownload(String taskId) {
        final WeakReference<ElvavoDownloaderListener<T>> ref = listeners.remove(taskId);
        final ElvavoDownloaderListener<T> handler = ref == null ? null : ref.get();

        requestQueue.remove(handler);

        final Future<?> future;
        future = handler == null ? null : handler.getFuture();
        if (future != null) {
            future.cancel(true);
        }
    }

    /**
     * Each end report releases one permit, even when cancelDownload already removed the entry.
     * The entry is removed only if it still belongs to the given handler.
     */
    private void removeListener(String taskId, ElvavoDownloaderListener<T> handler) {
        downloadSemaphore.release();

        final WeakReference<ElvavoDownloaderListener<T>> ref = listeners.get(taskId);
        if (ref != null && ref.get() == handler) {
            listeners.remove(taskId, ref);
        }
    }

    /**
     * Wraps the caller's listener and ties the end of a download back to its downloader. The
     * downloader is held weakly; if it was collected, no permit is released.
     */
    public static final class ElvavoDownloaderListener<T extends IElvavoDownloaderTask> implements ProgressListener {
        private final WeakReference<ElvavoDownloader<T>> downloaderRef;
        private final ProgressListener listener;
        private final T task;
        private Future<?> future = null;

        private ElvavoDownloaderListener(ElvavoDownloader<T> downloader, T task, ProgressListener listener) {
            this.downloaderRef = new WeakReference<>(downloader);
            this.task = task;
            this.listener = listener;
        }

        public final void setFuture(Future<?> future) {
            this.future = future;
        }

        private Future<?> getFuture() {
            return this.future;
        }

        @Override
        public final void onStarted(String path, final long contentSize) {
            if (this.listener != null)
                this.listener.onStarted(path, contentSize);
        }

        @Override
        public final void onProgress(final long transferred) {
            if (this.listener != null)
                this.listener.onProgress(transferred);
        }

        @Override
        public final void onFailed(int errorCode, String errorMessage, String detail) {
            // Cleared so a later cancelDownload does not cancel a finished task.
            this.future = null;

            final ElvavoDownloader<T> downloader = this.downloaderRef.get();
            if (downloader != null) {
                // The sleep runs while the permit is still held. The next queued download
                // therefore starts at least retryDelay ms after a failure. An interrupted sleep is
                // only logged and the release still happens.
                if (downloader.retryDelay > 0) {
                    try {
                        Thread.sleep(downloader.retryDelay);
                    } catch (InterruptedException e) {
                        Log.error("Interrupted", e);
                    }
                }
                // The entry is removed before the caller is told. A restart of the same taskId
                // from inside onFailed is then not rejected as in progress.
                downloader.removeListener(task.getTaskId(), this);
            }

            if (this.listener != null) {
                this.listener.onFailed(errorCode, errorMessage, detail);
            }
        }

        @Override
        public final void onError(int errorCode, String errorMessage) {
            // Unlike onFailed, there is no retry delay here.
            this.future = null;

            final ElvavoDownloader<T> downloader = this.downloaderRef.get();
            if (downloader != null) {
                downloader.removeListener(task.getTaskId(), this);
            }

            if (this.listener != null) {
                this.listener.onError(errorCode, errorMessage);
            }
        }

        public T getTask() {
            return this.task;
        }
    }
}
