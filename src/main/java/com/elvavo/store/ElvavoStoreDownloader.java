/*
 * Turns store item download requests into file downloads. A request first checks that the item is
 * claimed, buying free items on the fly. Claimed transactions are queued in pendingRequests, and a
 * background poll waits until no new requests arrive for 500 ms. It then asks the server for
 * download tokens for the whole batch in one bulk-apply call, and starts one base-class download
 * per returned applying. activeListeners holds the caller's listener from the moment of request
 * until the download starts, which lets duplicate requests be rejected and cancellations be
 * noticed inside asynchronous callbacks.
 */
package com.elvavo.store;

import com.elvavo.Log;
import com.elvavo.asset.ElvavoAssetManager;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.store.BulkApplyResponse;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.FileDownload;
import com.elvavo.filetransfer.FileTransferUtil;
import com.elvavo.filetransfer.ElvavoDownloader;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Downloader used to perform download connect. If there are multiple download requests
 * to apply download url, it will be grouped as a bulk apply.
 */
class ElvavoStoreDownloader extends ElvavoDownloader<ElvavoStoreDownloadTask> {
    private static final String TAG = ElvavoStoreDownloader.class.getSimpleName();

    /**
     * Carries the transaction and target file with each download, and forwards progress to the
     * caller's listener, which may be null.
     */
    private static class WrappedProgressListener implements ProgressListener {
        private final DBStoreTransaction transaction;
        private final ProgressListener delegate;
        private final File targetFile;

        WrappedProgressListener(DBStoreTransaction transaction, ProgressListener delegate, File targetFile) {
            this.transaction = transaction;
            this.delegate = delegate;
            this.targetFile = targetFile;
        }

        @Override
        public void onStarted(String taskId, long total) {
            if (delegate != null) {
                delegate.onStarted(taskId, total);
            }
        }

        @Override
        public void onProgress(long progress) {
            if (delegate != null) {
                delegate.onProgress(progress);
            }
        }

        /**
         * A downloaded package reaches this callback. The file at filePath is installed into
         * targetFile; the transaction is marked DownloadAlready only when installation succeeds,
         * otherwise the caller sees InvalidDownloadContent.
         */
        @Override
        public void onFailed(int errorCode, String errorMessage, String filePath) {
            File downloadedFile = new File(filePath);
            String itemId = transaction.getItemId();
            Map<String, String> itemNames = transaction.getNames();

            boolean installed = ElvavoAssetManager.getInstance().installPackage(itemId, downloadedFile, targetFile, false, itemNames, transaction.getIconUrl());
            if (installed) {
                ManagedObjectContext context = new ManagedObjectContext();
                context.register(transaction);
                transaction.setTransactionState(DBStoreTransaction.TransactionState.DownloadAlready);
                // The fresh context is used so that save persists the new DownloadAlready state,
                // which makes later downloadTransaction calls report DownloadAlready.
                context.save();

                if (delegate != null) {
                    delegate.onFailed(errorCode, errorMessage, filePath);
                }
            } else {
                if (delegate != null) {
                    delegate.onError(ElvavoStoreDownloadError.InvalidDownloadContent.getCode(), filePath);
                }
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            if (delegate != null) {
                delegate.onError(errorCode, errorMessage);
            }
        }
    }

    //Necessary information for downloading item from Store server
    private String accountName, accountToken;

    /**
     * Maps item id to the caller's listener while a purchase or token request is in flight;
     * removal before a callback fires means the request was cancelled.
     */
    private final Map<String, ProgressListener> activeListeners;
    /**
     * Claimed requests waiting for the next bulk apply; flushPendingRequests empties it and
     * cancelDownload removes single entries.
     */
    private final List<WrappedProgressListener> pendingRequests;
    /**
     * A weak reference, so a collected manager makes flushPendingRequests return without sending.
     */
    private final WeakReference<ElvavoStorefrontManager> managerRef;
    /**
     * Handle of the running poll, so enqueue starts a new one only after the previous one has
     * finished.
     */
    private Future<?> pollTask;
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            int originalSize;
            // Keep waiting while new requests still arrive, then apply them in one bulk request
            do {
                originalSize = pendingRequests.size();

                try {
                    Log.debug(TAG, "Wait for request.");
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt only ends the current sleep early; the loop condition still
                    // decides whether to keep waiting.
                    Log.warn(TAG, "Bonce is interrupted!");
                }
            } while (pendingRequests.size() != originalSize);

            flushPendingRequests();
        }
    };

    ElvavoStoreDownloader(String accountName, String accountToken, ElvavoStorefrontManager manager) {
        super(1, 200);

        this.managerRef = new WeakReference<>(manager);
        this.accountName = accountName;
        this.accountToken = accountToken;
        pendingRequests = new ArrayList<>();
        activeListeners = new ConcurrentHashMap<>();
    }

    /**
     * Runs one task: the applying's attributes must hold both "download" and "downloadToken";
     * "downloadToken" is read only when "download" is present, and if either is missing the task
     * fails with CannotGetDownloadToken.
     */
    @Override
    protected void execute(ElvavoDownloaderListener<ElvavoStoreDownloadTask> listener) {
        ElvavoStoreDownloadTask task = listener.getTask();
        ServerApplying applying = task.applying;

        String downloadUrl = null;
        String downloadToken = null;

        if (applying != null) {
            Map<String, String> attributes = applying.getAttributes();

            if (attributes != null) {
                downloadUrl = attributes.get("download");
                if (downloadUrl != null) {
                    downloadToken = attributes.get("downloadToken");
                }
            }
        }

        if (downloadUrl == null || downloadToken == null) {
            listener.onError(ElvavoStoreDownloadError.CannotGetDownloadToken.getCode(), null);
            return;
        }

        Map<String, String> headers = new HashMap<>();
        // The auth header combines the account credentials with the per-applying token returned by
        // the bulk apply.
        headers.put("Authorization", FileTransferUtil.buildAuthHeader(accountName, accountToken, downloadToken));

        // The current user is appended as a path segment, and the future is stored on the listener
        // so the base downloader can cancel it.
        Future<?> task1 = FileDownload.download(downloadUrl + "/" + ElvavoDatabase.User.getCurrentUser(), task.file.getAbsolutePath(), listener, headers, -1);
        listener.setFuture(task1);
    }

    /**
     * Entry point: it rejects an item that is already in flight, downloads claimed items directly,
     * buys free items first, and reports NotPurchasedYet for priced items that are not claimed.
     */
    public synchronized void requestDownload(final ServerItem item, final File targetDownloadDirectory, final ProgressListener listener) {
        final String itemId = item.getIdentifier();

        if (isAlreadyDownloading(itemId, listener)) {
            return;
        }

        ManagedObjectContext context = new ManagedObjectContext();
        DBStoreTransaction transaction = ManagedObjectFactory.StoreTransaction.getTransaction(item.getIdentifier(), context);
        if (transaction != null && transaction.isClaimed()) {
            downloadTransaction(transaction, targetDownloadDirectory, listener);
            return;
        }

        if (item.isFreeItem()) {
            // Registering before the purchase makes concurrent requests for the same item fail
            // with DownloadInProgress and lets cancelDownload abort the purchase flow.
            activeListeners.put(itemId, listener);

            final ElvavoStorefrontManager manager = managerRef.get();
            if (manager != null) {
                manager.purchaseItem(item, null, new ElvavoStorefrontManager.OnPurchaseFinishedListener() {
                    @Override
                    public void onPurchaseFinished(Boolean success, String transactionId, String errorMessage) {
                        // The listener is removed before downloadTransaction runs; otherwise its
                        // isAlreadyDownloading check would see this item and reject the download.
                        boolean continueDownload = activeListeners.containsKey(itemId);
                        ProgressListener currentListener = activeListeners.remove(itemId);

                        // A null success counts as success, so only an explicit false reports
                        // CannotPurchased.
                        if (success == null || success == true) {
                            if (continueDownload) {
                                ManagedObjectContext context = new ManagedObjectContext();
                                DBStoreTransaction transaction = ManagedObjectFactory.StoreTransaction.findTransaction(transactionId, context, false);

                                downloadTransaction(transaction, targetDownloadDirectory, currentListener);
                            } else {
                                Log.debug(TAG, "The download request has been canceled. itemId: " + itemId + " transactionId: " + transactionId);
                            }
                        } else {
                            if (currentListener != null) {
                                currentListener.onError(ElvavoStoreDownloadError.CannotPurchased.getCode(), null);
                            }
                        }
                    }
                });
            } else if (listener != null) {
                listener.onError(ElvavoStoreDownloadError.CannotPurchased.getCode(), null);
            }
        } else if (listener != null) {
            listener.onError(ElvavoStoreDownloadError.NotPurchasedYet.getCode(), null);
        }
    }

    /**
     * The checks run in this order: a missing transaction or an unclaimed one gives
     * NotPurchasedYet, an already downloaded one gives DownloadAlready, and only then is the
     * request queued for a token.
     */
    public synchronized void downloadTransaction(DBStoreTransaction transaction, File targetDownloadDirectory, ProgressListener listener) {
        if (transaction == null) {
            Log.error(TAG, "The item going to be download is a priced item not paid.");
            if (listener != null) {
                listener.onError(ElvavoStoreDownloadError.NotPurchasedYet.getCode(), null);
            }
        } else if (!transaction.isClaimed()) {
            Log.error(TAG, "The item has not been purchased!");
            if (listener != null) {
                listener.onError(ElvavoStoreDownloadError.NotPurchasedYet.getCode(), null);
            }
        } else if (transaction.isDownloadAlready()) {
            Log.error(TAG, "The item has been download already!");
            if (listener != null) {
                listener.onError(ElvavoStoreDownloadError.DownloadAlready.getCode(), null);
            }
        } else {
            if (isAlreadyDownloading(transaction.getItemId(), listener)) {
                return;
            }

            // The unpacked package goes to directory/itemId; the download itself goes to the same
            // path plus ".zip" (see flushPendingRequests).
            File targetFile = new File(targetDownloadDirectory, transaction.getItemId());
            WrappedProgressListener listener1 = new WrappedProgressListener(transaction, listener, targetFile);
            enqueue(listener1);
        }
    }

    /**
     * Returns true and sends DownloadInProgress to the listener when the item already has an entry
     * in activeListeners.
     */
    private boolean isAlreadyDownloading(String itemId, ProgressListener listener) {
        if (activeListeners.containsKey(itemId)) {
            Log.error(TAG, "download for item : " + itemId + " is under download progress already!");
            if (listener != null) {
                listener.onError(FileDownload.DownloadError.DownloadInProgress.getCode(), null);
            }
            return true;
        }
        return false;
    }

    /**
     * Several enqueue calls within one poll window share a single bulk apply, because a new poll
     * is submitted only when none is running.
     */
    private void enqueue(WrappedProgressListener progressListener) {
        activeListeners.put(progressListener.transaction.getItemId(), progressListener.delegate);
        pendingRequests.add(progressListener);

        if (pollTask == null || pollTask.isDone()) {
            pollTask = ElvavoServiceExecutor.submit(pollRunnable);
        }
    }

    /**
     * Apply download url for pending connect
     */
    private void flushPendingRequests() {
        ElvavoStorefrontManager manager = managerRef.get();
        if (manager == null) {
            return;
        }

        // Pending requests are copied and cleared before sending, so requests that arrive during
        // the network round trip start a new batch instead of being sent twice.
        final List<WrappedProgressListener> pending = new ArrayList<>();
        pending.addAll(pendingRequests);
        pendingRequests.clear();

        // The list can be empty when every request was cancelled before the poll ended.
        if (pending.isEmpty()) {
            Log.warn(TAG, "Are all download reqests canceled?");
            return;
        }

        Log.debug(TAG, "getMassiveDownloadTokens Total request: " + pending.size());

        // A set, so a transaction queued twice is requested once.
        Set<String> transactionIds = new HashSet<>();
        for (WrappedProgressListener listener : pending) {
            transactionIds.add(listener.transaction.getTransactionId());
        }


        if (manager.getConnect().sendBulkApply(transactionIds, new IElvavoStorefrontIQCallback<BulkApplyResponse>() {
            @Override
            public void onResponse(BulkApplyResponse result) {
                if (result != null) {
                    Set<ServerApplying> applyings = result.getApplyings();

                    if (applyings != null && !applyings.isEmpty()) {
                        // Each pending request is matched to the applying with the same
                        // transaction id.
                        for (WrappedProgressListener listener1 : pending) {
                            DBStoreTransaction transaction = listener1.transaction;
                            String transactionId = transaction.getTransactionId();
                            String itemId = transaction.getItemId();

                            ServerApplying thisApplying = null;

                            for (ServerApplying applying : applyings) {
                                if (transactionId.equals(applying.getTransactionId())) {
                                    // Removing the match inside the for-each is followed straight
                                    // away by break, so the loop does not continue over the
                                    // changed set; any applyings left at the end are ones that no
                                    // request asked for.
                                    applyings.remove(applying);
                                    thisApplying = applying;
                                    break;
                                }
                            }

                            if (thisApplying != null) {
                                // A missing entry means cancelDownload ran while the token was
                                // requested, so the applying is dropped. When the download does
                                // start, the entry is removed, and getProgressListener falls back
                                // to the base downloader's listener.
                                boolean continueDownload = activeListeners.containsKey(itemId);
                                activeListeners.remove(itemId);

                                if (continueDownload) {
                                    File downloadTarget = new File(listener1.targetFile.getAbsolutePath() + ".zip");
                                    ElvavoStoreDownloadTask task1 = new ElvavoStoreDownloadTask(thisApplying, downloadTarget);

                                    //Continue download
                                    startDownload(task1, listener1);
                                } else {
                                    Log.debug(TAG, "The download request has been canceled. itemId: " + itemId + " transactionId: " + transactionId);
                                }
                            } else {
                                // No applying matched this transaction, so only this request
                                // fails, through the wrapper to its delegate.
                                Log.error(TAG, "Cannot find the applying response! itemId: " + itemId);
                                listener1.onError(ElvavoStoreDownloadError.CannotGetDownloadToken.getCode(), null);
                            }
                        }

                        if (!applyings.isEmpty()) {
                            Log.error(TAG, "Server returned extra applying(s) : " + applyings.size());
                        }

                        return;
                    }
                }

                // This is reached for a null result or a missing or empty applying set; every
                // request in the batch fails.
                Log.error(TAG, "Some how server returned some invalid download tokens!");
                for (WrappedProgressListener listener : pending) {
                    listener.onError(ElvavoStoreDownloadError.CannotGetDownloadToken.getCode(), null);
                }
            }

            @Override
            public void onError(ElvavoIQ iq) {
                Log.error(TAG, "Apply for bulk download token failed! ");

                // A server error fails the whole batch and frees each item id so it can be
                // requested again.
                for (WrappedProgressListener listener : pending) {
                    String itemId = listener.transaction.getItemId();
                    activeListeners.remove(itemId);
                    listener.onError(ElvavoStoreDownloadError.CannotGetDownloadToken.getCode(), null);
                }
            }
        }) != ElvavoError.NO_ERROR.getCode()) {
            // The send itself returned an error code, for example NOT_CONNECTED_SERVER or UNKNOWN
            // from the connect layer, so the batch fails the same way as a server error.
            Log.error(TAG, "Apply for bulk download token failed! ");

            for (WrappedProgressListener listener : pending) {
                String itemId = listener.transaction.getItemId();
                activeListeners.remove(itemId);
                listener.onError(ElvavoStoreDownloadError.CannotGetDownloadToken.getCode(), null);
            }
        }
    }

    /**
     * Looks first at requests still waiting for a purchase or a token, then at downloads already
     * handed to the base downloader.
     */
    @Override
    public ProgressListener getProgressListener(String itemId) {
        ProgressListener listener = activeListeners.get(itemId);
        if (listener != null) {
            return listener;
        }

        DBStoreTransaction transaction = ManagedObjectFactory.StoreTransaction.getTransaction(itemId, new ManagedObjectContext());
        if (transaction != null) {
            // The cast relies on downloads being started with a WrappedProgressListener, as
            // flushPendingRequests does; the caller gets the inner delegate, not the wrapper.
            WrappedProgressListener wrappedListener = (WrappedProgressListener) super.getProgressListener(transaction.getItemId());
            if (wrappedListener != null) {
                return wrappedListener.delegate;
            }
        }

        return null;
    }

    @Override
    public synchronized void cancelDownload(String itemId) {
        // Only the first pending entry for the item is removed, then the loop stops.
        for (int i = 0; i < pendingRequests.size(); i++) {
            if (pendingRequests.get(i).transaction.getItemId().equals(itemId)) {
                pendingRequests.remove(i);
                break;
            }
        }

        // Clearing the entry makes the purchase and bulk-apply callbacks skip this item; the base
        // class then cancels a download that is already running.
        activeListeners.remove(itemId);
        super.cancelDownload(itemId);
    }

}
