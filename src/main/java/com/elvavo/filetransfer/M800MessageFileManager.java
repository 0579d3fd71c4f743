package com.elvavo.filetransfer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.elvavo.chat.ChatModule;
import com.elvavo.chat.ChatModuleImpl;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.file.AudioPreviewImageGenerator;
import com.elvavo.chat.outgoing.file.FileConfigs;
import com.elvavo.chat.outgoing.file.ImagePreviewImageGenerator;
import com.elvavo.chat.outgoing.file.M800FileSource;
import com.elvavo.chat.outgoing.file.M800OutgoingFileProcessor;
import com.elvavo.chat.outgoing.file.UnknownPreviewImageGenerator;
import com.elvavo.chat.outgoing.file.VideoPreviewImageGenerator;
import com.elvavo.chat.outgoing.util.MediaDataRetriverFactory;
import com.elvavo.chat.outgoing.util.MimeTypeRetriver;
import com.elvavo.chat.outgoing.util.PreviewImageGeneratorProvider;
import com.elvavo.chat.outgoing.util.deliver.task.UploadFileStatusCenter;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.DbObjectProvider;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.foreground.M800ForegroundTaskManager;
import com.elvavo.utils.Logger;
import com.elvavo.utils.M800BitmapHelper;
import com.elvavo.utils.ElvavoScheduler;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * M800 Message file manager for handling the file uploading and downloading tasks.
 *
 * Before calling the {@link #downloadFile(String)} method, call {@link #setDownloadDirectory(java.io.File)} to set
 * the directory path for file downloading.
 *
 * Outgoing files can be processed by M800OutgoingFileProcessor instances. Refer to
 * {@link #addOutgoingFileProcessor(com.elvavo.chat.outgoing.file.M800OutgoingFileProcessor)} for details.
 *
 */
public class M800MessageFileManager {
    private static final String TAG = M800MessageFileManager.class.getSimpleName();

    public static final String TASK_TYPE_UPLOAD = "com.elvavo.filetransfer.M800MessageFileManager.type_upload";
    public static final String TASK_TYPE_DOWNLOAD = "com.elvavo.filetransfer.M800MessageFileManager.type_download";

    public static final String EXTRA_TRANSFER_INFO = "com.elvavo.filetransfer.M800MessageFileManager.extra_task_info";
    public static final String DIRECTORY_IMAGE="image";
    public static final String DIRECTORY_VIDEO="video";
    public static final String DIRECTORY_AUDIO="audio";
    public static final String DIRECTORY_FILE="file";

    /**
     * This must be set through setDownloadDirectory first; downloadFile throws
     * IllegalArgumentException while it is null.
     */
    private File downloadDirectory;
    /**
     * The list is copy-on-write, so it can be read and changed from different threads without
     * locking.
     */
    private final List<M800OutgoingFileProcessor> fileProcessors = new CopyOnWriteArrayList<>();
    /**
     * There is one entry per message with a registered download, and isDownloading is a key check
     * on this map. Entries are removed on cancel and by DownloadListener on failure or error.
     */
    private final Map<String, DownloadItem> downloadItems = new ConcurrentHashMap<>();
    /**
     * This is the single fan-out point for download events raised here and for upload events
     * forwarded by uploadFileStatusCenter.
     */
    private final TransferListenersWrapper transferListeners = new TransferListenersWrapper();
    private ForegroundTasksListener foregroundTasksListener;

    private DbObjectProvider dbObjectProvider;
    private ManagedObjectContext managedObjectContext;

    private M800ImageCacheManager imageCacheManager;
    private MimeTypeRetriver mimeTypeRetriever;
    private PreviewImageGeneratorProvider previewImageGeneratorProvider;
    private FileConfigs fileConfigs;
    private M800BitmapHelper bitmapHelper;
    private ObjectMapper objectMapper;
    private Logger logger;
    private FileDownloadHelper fileDownloadHelper;
    private ElvavoScheduler scheduler;
    private M800ForegroundTaskManager foregroundTaskManager;
    private UploadFileStatusCenter uploadFileStatusCenter;

    /**
     * Every collaborator comes from the module, so another Module can be supplied. initListeners
     * runs last because it needs uploadFileStatusCenter to be set.
     */
    private M800MessageFileManager(Module m) {
        this.dbObjectProvider = m.getDbObjectProvider();
        this.managedObjectContext = m.getManagedObjectContext();
        this.imageCacheManager = m.getImageCacheManager();
        this.mimeTypeRetriever = m.getMimeTypeRetriever();
        this.previewImageGeneratorProvider = m.getPreviewImageGeneratorProvider();
        this.fileConfigs = m.getFileConfigs();
        this.bitmapHelper = m.getBitmapHelper();
        this.objectMapper = m.getObjectMapper();
        this.logger = m.getLogger();
        this.fileDownloadHelper = m.getFileDownloadHelper();
        this.scheduler = m.getScheduler();
        this.foregroundTaskManager = m.getForegroundTaskManager();
        this.uploadFileStatusCenter = m.getUploadFileStatusCenter();

        initListeners();
    }

    private static M800MessageFileManager instance;

    /**
     * The instance is created lazily under the class lock, so concurrent first calls build only
     * one manager and one set of listener registrations.
     */
    public static M800MessageFileManager getInstance() {
        synchronized (M800MessageFileManager.class) {
            if (instance == null) {
                instance = new M800MessageFileManager(ModuleImpl.create());
            }

            return instance;
        }
    }

    /**
     * The foreground listener is registered with no filter so it sees every transfer. The wrapper
     * is handed to uploadFileStatusCenter so upload events reach the same listeners as downloads.
     */
    private void initListeners() {
        foregroundTasksListener = new ForegroundTasksListener();
        addFileTransferListener(foregroundTasksListener, null);
        uploadFileStatusCenter.addProcessFileListener(foregroundTasksListener);
        uploadFileStatusCenter.addTransferListener(transferListeners);
    }

    /**
     * Set the download directory for this file manager.
     * The method must be called to assign the File path before calling {@link
     * #downloadFile(String)}.
     * @param dir the path of storage
     */
    public void setDownloadDirectory(File dir) {
        Preconditions.checkNotNull(dir);
        this.downloadDirectory = dir;
    }

    /**
     * Add an outgoing file processor to the manager class for file processing before the file can
     * be uploaded. A processor that is already in the list is not added again.
     * @param fileProcessor M800OutgoingFileProcessor to be added
     */
    public void addOutgoingFileProcessor(M800OutgoingFileProcessor fileProcessor) {
        // Duplicates are detected with the processor's equals.
        if (!fileProcessors.contains(fileProcessor)) {
            fileProcessors.add(fileProcessor);
        }
    }

    /**
     * Get the list of outgoing file processor
     * @return the list of outgoing file processor
     */
    public List<M800OutgoingFileProcessor> getFileProcessors() {
        // The returned view is read-only but live, not a snapshot, so callers see later additions
        // and removals.
        return Collections.unmodifiableList(fileProcessors);
    }

    /**
     * Remove an outgoing file processor from the manager class.
     * @param fileProcessor M800OutgoingFileProcessor to be removed
     */
    public void removeOutgoingFileProcessor(M800OutgoingFileProcessor fileProcessor) {
        fileProcessors.remove(fileProcessor);
    }

    /**
     * Add a file transfer listener to the manager.
     * @param listener the listener to be added
     * @param filter the filter to specifying which messages you're going to receive events.
     */
    public void addFileTransferListener(M800MessageFileTransferListener listener, M800MessageFileTransferFilter filter) {
        // A null filter means every event is delivered.
        if (filter == null) {
            filter = M800MessageFileTransferFilter.NO_FILTER;
        }

        // If this listener is already registered, the set keeps the earlier wrapper and this
        // filter is ignored, because wrappers are equal by listener alone.
        transferListeners.addListener(listener, filter);
    }

    /**
     * Remove the file transfer listener to the manager.
     * @param listener the listener to be removed
     */
    public void removeFileTransferListener(M800MessageFileTransferListener listener) {
        transferListeners.removeListener(listener);
    }

    /**
     * Get the thumbnail of a file.
     * @param messageId the message id of the file to get the thumbnail with.
     */
    public File getThumbnail(String messageId) {
        // Try to get it from cache.
        File image = imageCacheManager.getImageFile(messageId, "thumbnails");

        // On a cache miss, the thumbnail string stored with the media item is decoded and cached
        // under "thumbnails", so the next call hits the cache.
        if (image == null) {
            // Convert thumbnail from string if it exists.
            DBMediaItem mediaItem = dbObjectProvider.getMediaItem(messageId, managedObjectContext);

            if (mediaItem == null) {
                return null;
            }

            EmbeddedData embeddedData = mediaItem.getEmbeddedData(objectMapper);

            // A missing item, missing embedded data or an empty data string all mean there is no
            // thumbnail, and null is returned rather than an exception.
            if (embeddedData == null || embeddedData.getData() == null || embeddedData.getData().isEmpty()) {
                return null;
            }

            Bitmap bitmap = bitmapHelper.decodeBitmapFromString(embeddedData.getData());

            // A failed decode or a cache write error also yields null.
            if (bitmap != null) {
                try {
                    // Cache the image
                    return image = imageCacheManager.cacheImage(messageId, "thumbnails", bitmap);

                } catch (M800ImageCacheManager.CacheException e) {
                    return null;
                }

            } else {
                return null;
            }

        } else {
            return image;
        }
    }

    /**
     * Get the thumbnail bitmap of a file.
     * @param messageId the message id of the file to get the thumbnail with.
     */
    public Bitmap getThumbnailBitmap(String messageId) {

        // This decodes whatever getThumbnail returns, including a thumbnail it has just built from
        // the stored string.
        File thumbnailImage = getThumbnail(messageId);
        return bitmapHelper.decodeBitmapFromSource(new M800FileSource(thumbnailImage));
    }

    /**
     * Get the preview image of a file.
     * @param messageId the message id of the file to get the preview image with.
     */
    public File getPreviewImage(String messageId) {
        // Try to get it from cache.
        File image = imageCacheManager.getImageFile(messageId, "previews");

        // On a cache miss the preview is built from the local media file. Nothing is generated
        // when there is no local path or the path is not a regular file.
        if (image == null) {
            File file = getLocalFile(messageId);
            if (file != null) {

                // Generate and cache preview image
                File mediaFile = new File(file.getPath());
                // getLocalFile returns a stored path unchecked, so existence is checked here.
                if (mediaFile.exists() && mediaFile.isFile()) {
                    M800Source source = new M800FileSource(mediaFile);
                    image = generatePreview(messageId, source);
                } else {
                    image = null;
                }
            } else {
                image = null;
            }
        }

        return image;
    }

    /**
     * The generator is chosen by the source's MIME type. ModuleImpl wires image, audio, video and
     * fallback generators into the provider.
     */
    private File generatePreview(String messageId, M800Source source){
        // Generates a preview image from the given file.
        String mimeType = mimeTypeRetriever.getMimeType(source);
        return previewImageGeneratorProvider.getGenerator(mimeType).generatePreview(messageId, source);
    }

    /**
     * Generates a thumbnail image of the given source image.
     * @param messageId The id of the message that this thumbnail is associated with.
     * @param source The source file to generate a thumbnail from.
     * @return The generated thumbnail file.
     */
    public File generateThumbnailImage(String messageId, M800Source source) {
        int size = fileConfigs.getMaxDurationSeconds();
        Bitmap thumbnailBitmap = bitmapHelper.decodeSampledBitmapFromSource(source, size, size, fileConfigs.getThumbnailMaxBytes());

        // The result is cached under "thumbnails", the same key getThumbnail reads, and a cache
        // error yields null.
        try {
            return imageCacheManager.cacheImage(messageId, "thumbnails", thumbnailBitmap);
        } catch (M800ImageCacheManager.CacheException e) {
            return null;
        }
    }

    /**
     * Get the file object that was downloaded from the server. If the file has not been
     * downloaded or is still downloading, it will return <b>null</b>.
     * @param messageId the message id of the downloaded file.
     */
    public File getDownloadedFile(String messageId) {
        // A message without a media item has no downloaded file, so null is returned.
        DBMediaItem mediaItem = dbObjectProvider.getMediaItem(messageId, managedObjectContext);
        if (mediaItem == null) {
            return null;
        }
        return findDownloadedFile(messageId, mediaItem.getEmbeddedFile(objectMapper));
    }

    private File findDownloadedFile(String messageId, EmbeddedFile embeddedFile) {
        // While a download is registered the file may be partial, so it is reported as absent.
        if (embeddedFile == null || isDownloading(messageId)) {
            return null;
        }

        DBChatMessage message = dbObjectProvider.getChatMessage(messageId, managedObjectContext);
        if (message == null) {
            return null;
        }

        File file = null;

        try {
            // The path is rebuilt the same way performDownload names the file: the content-type
            // subdirectory, then messageId and an extension. An IOException leaves file null.
            File mediaDir = getMediaDirectory(message.getContentType());
            file = new File(mediaDir, buildFileName(messageId, embeddedFile.getMimeType(), embeddedFile.getName()));
        } catch (IOException e) {
            // Ignore
        }

        // A matching name does not prove the download finished, so the file must exist on disk as
        // a regular file.
        if (file != null && file.exists() && file.isFile()) {
            return file;
        } else {
            return null;
        }
    }

    /**
     * Get the context of an outgoing file with the given MediaItem entity.
     *
     * <br/><br/>
     * Returns <b>null</b> if the MediaItem has not been set with the <em>fileLocalPath</em> field
     * from the outgoing file; or the given message contains no downloaded file.
     *
     * @param messageId the messageId of the message
     * @return the File for the local file path, or null if not found
     */
    public File getLocalFile(String messageId) {
        // Try local file path (Sent message)
        DBMediaItem mediaItem = dbObjectProvider.getMediaItem(messageId, managedObjectContext);
        if (null == mediaItem) {
            return null;
        }

        String localFilePath = mediaItem.getFileLocalPath();
        // This is computed before localFilePath is checked, so the database lookups in
        // findDownloadedFile run even when the stored path wins.
        File downloadedFile = findDownloadedFile(messageId, mediaItem.getEmbeddedFile(objectMapper));

        // A stored path takes precedence over the download directory and is returned without
        // checking that the file exists.
        if (localFilePath != null) {
            return new File(localFilePath);

        } else if (downloadedFile != null) {
            return downloadedFile;

        } else {
            return null;
        }
    }

    /**
     * Downloads a file of the given message and returns the downloaded file. If the file exists
     * in the local directory, that file will be returned directly. Otherwise, the file will be
     * downloaded, stored in the download directory, and then returned.
     * <br/><br/>
     * The current thread is blocked until the download completes. This method should be called
     * on a non-UI thread.
     *
     * @param messageId the message id of the file to download
     * @return the downloaded file
     */
    public File downloadFileSync(String messageId) {
        try {
            // If a download for this message is already in flight, its future is reused.
            Future<File> fileFuture = downloadFile(messageId);
            return fileFuture.get();

        } catch (InterruptedException e) {
            logger.logException(TAG, e);

            // This restores the interrupt flag cleared by get(), so callers further up can still
            // see it.
            Thread.currentThread().interrupt();
            return null;

        } catch (ExecutionException e) {
            // Download failures arrive wrapped here. Both catch paths return null, so callers
            // cannot tell an error from a missing file.
            logger.logException(TAG, e);
            return null;
        }
    }

    /**
     * Maps the content type to a subdirectory of downloadDirectory and creates it on demand. Types
     * other than image, audio, video and file have no directory and give null.
     */
    private File getMediaDirectory(IM800Message.MessageContentType contentType) throws IOException {
        String dirName;

        // Decide the sub directory based on the message content type
        switch (contentType) {
            case image:
                dirName = DIRECTORY_IMAGE;
                break;

            case audio:
                dirName = DIRECTORY_AUDIO;
                break;

            case video:
                dirName = DIRECTORY_VIDEO;
                break;

            case file:
                dirName = DIRECTORY_FILE;
                break;

            default:
                dirName = null;
                break;
        }

        if (dirName != null) {
            File file = new File(downloadDirectory, dirName);
            if (!file.exists()) {
                // mkdirs can fail or race with another creator, so its result is only logged and
                // the existence check below decides.
                boolean success = file.mkdirs();
                logger.logMessage(TAG, "Build dir " + file.getAbsolutePath() + ", result:" + success);
            }

            // This also rejects a regular file that already sits at that path.
            if (file.exists() && file.isDirectory()) {
                return file;

            } else {
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Downloads a file of the given message and returns the downloaded file. If the file exists in
     * the local directory, that file will be returned directly. The file will be downloaded on a
     * separate thread managed by this manager. You should use the {@link
     * java.util.concurrent.Future#get()} method to wait for the file.
     *
     * @param messageId the message id of the file to download
     * @return a {@link java.util.concurrent.Future} object for waiting for the result
     * @throws IllegalArgumentException if {@link #setDownloadDirectory(java.io.File)} is not set.
     */
    public Future<File> downloadFile(final String messageId) {
        Preconditions.checkNotNull(messageId);

        // This is checked here rather than inside the task, so the caller gets the error at once
        // instead of from Future.get().
        if (downloadDirectory == null) {
            throw new IllegalArgumentException("Download directory has not been set. Call setDownloadDirectory(...) to set the directory.");
        }

        // At most one task runs per message. A repeat call returns the same future, so all callers
        // share one result.
        DownloadItem existing = downloadItems.get(messageId);
        if (existing != null) {
            return existing.future;
        }

        final AtomicBoolean cancelled = new AtomicBoolean();
        Callable<File> task = new Callable<File>() {
            @Override
            public File call() throws Exception {
                try {
                    // The flag is captured when the task is created, so a cancel before the task
                    // starts is still seen.
                    return performDownload(messageId, cancelled);

                } catch (Exception e) {
                    logger.logException(TAG, e);
                    // The exception is rethrown so that Future.get() raises ExecutionException
                    // with this cause.
                    throw e;
                }
            }
        };

        try {
            FutureTask<File> futureTask = new FutureTask<>(task);

            // The entry is stored before submit, so isDownloading is already true when this
            // method returns.
            synchronized (downloadItems) {
                existing = downloadItems.get(messageId);
                if (existing != null) {
                    return existing.future;
                }
                downloadItems.put(messageId, new DownloadItem(futureTask, cancelled));
            }
            scheduler.submit(futureTask);

            return futureTask;

        } catch (Exception e) {
            // Shouldn't get here
            throw new IllegalStateException("not supposed to be here.");
        }
    }

    /**
     * Cancel the download task of the given message.
     *
     * @param messageId the message id of the file download task to cancel
     */
    public void cancelFileDownload(String messageId) {
        DownloadItem item = downloadItems.get(messageId);

        if (item != null) {
            // This only raises the flag handed to fileDownloadHelper and drops the entry. The
            // FutureTask itself is not cancelled, so a waiting get() still waits for the task to
            // end. A later downloadFile call for the same message starts a fresh task.
            item.cancelled.set(true);
            downloadItems.remove(messageId);
        }
    }

    /**
     * Cancel the upload task of the given message.
     *
     * @param messageId the message id of the file upload task to cancel
     */
    public void cancelFileUpload(String messageId) {
        uploadFileStatusCenter.setUploadDone(messageId, true);
    }

    /**
     * Check whether the file of the given message is processing download task.
     *
     * @param messageId the message id
     * @return true if it is downloading, otherwise false
     */
    public boolean isDownloading(String messageId) {
        return downloadItems.containsKey(messageId);
    }

    /**
     * Check whether the file of the given message is processing upload task.
     *
     * @param messageId the message id
     * @return true if it is uploading, otherwise false
     */
    public boolean isUploading(String messageId) {
        return uploadFileStatusCenter.isUploadInProgress(messageId);
    }

    /**
     * This runs inside the task submitted by downloadFile.
     */
    private File performDownload(String messageId, AtomicBoolean cancelled) throws IOException {
        // Check if the file is already stored in the local directory.
        File file = getLocalFile(messageId);

        // Because this message's entry is already in downloadItems, findDownloadedFile returns
        // null here, so only a stored fileLocalPath lets the download be skipped.
        if (file != null) {
            downloadItems.remove(messageId);
            return file;
        }

        DBChatMessage message = dbObjectProvider.getChatMessage(messageId, managedObjectContext);
        DBMediaItem mediaItem = dbObjectProvider.getMediaItem(messageId, managedObjectContext);
        EmbeddedFile embeddedFile = mediaItem.getEmbeddedFile(objectMapper);

        // Without an embedded file or a URL there is nothing to fetch, and the failure goes
        // straight to the listeners.
        if (embeddedFile != null && embeddedFile.getUrl() != null) {
            // Download the file from the server.
            final File mediaDir = getMediaDirectory(message.getContentType());

            DownloadListener listener = new DownloadListener(message.getMessageId(), message.getRoomId(), embeddedFile.getUrl());

            // A null directory (unsupported content type or failed mkdirs) is reported through the
            // listener with code -1, which also drops the entry from downloadItems.
            if (mediaDir != null) {
                file = new File(mediaDir, buildFileName(messageId, embeddedFile.getMimeType(), embeddedFile.getName()));
                fileDownloadHelper.download(embeddedFile.getUrl(), file.getPath(), listener, cancelled);

                // Only a file that exists is recorded. Saving fileLocalPath makes later
                // getLocalFile calls return it instead of downloading again.
                if (file.exists() && file.isFile()) {
                    mediaItem.setFileLocalPath(file.getPath());
                    managedObjectContext.register(mediaItem);
                    managedObjectContext.save();

                    // Generate a preview image and cache it for later access.
                    getPreviewImage(messageId);
                }

                // The File is returned even when nothing was written, so callers should check
                // exists().
                return file;

            } else {
                listener.onError(-1, null);
                return null;
            }

        } else {
            downloadItems.remove(messageId);
            transferListeners.transferFailed(message.getRoomId(), message.getMessageId(), -1, null, IM800Message.MessageDirection.INCOMING);
            return null;
        }
    }

    /**
     * The name is messageId, a dot and an extension. The extension comes from the MIME type,
     * falling back to the file name. For example, messageId "m1" with extension "jpg" gives
     * "m1.jpg". Here and in findDownloadedFile the same inputs must produce the same name, or
     * finished downloads will not be found.
     */
    private String buildFileName(String messageId, String mimeType, String fileUrl) {
        String ext = mimeTypeRetriever.getExtensionFromMimeType(mimeType);
        if (TextUtils.isEmpty(ext)) {
            ext = mimeTypeRetriever.getExtensionFromUrl(fileUrl);
        }

        return messageId + "." + ext;
    }


    /**
     * Pairs the shared future for one message with the cancel flag handed to fileDownloadHelper.
     */
    private static class DownloadItem {
        Future<File> future;
        AtomicBoolean cancelled;

        public DownloadItem(Future<File> future, AtomicBoolean cancelled) {
            this.future = future;
            this.cancelled = cancelled;
        }

    }


    /**
     * Turns downloader callbacks for one incoming message into transfer events, and each event is
     * handed to the scheduler.
     */
    private class DownloadListener implements ProgressListener {
        private long totalSize;
        private String messageId;
        private String roomId;
        private String url;

        public DownloadListener(String messageId, String roomId, String url) {
            this.messageId = messageId;
            this.roomId = roomId;
            this.url = url;
        }

        @Override
        public void onStarted(final String fileName, final long fileSize) {
            // The size is kept so progress events can report a total. It stays 0 if progress
            // arrives before onStarted.
            totalSize = fileSize;
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    transferListeners.transferStarted(roomId, messageId, fileName, fileSize, IM800Message.MessageDirection.INCOMING);
                }
            });
        }

        @Override
        public void onProgress(final long bytesDone) {
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    transferListeners.transferred(roomId, messageId, bytesDone, totalSize, IM800Message.MessageDirection.INCOMING);
                }
            });
        }

        @Override
        public void onFailed(final int errorCode, final String url, final String filePath) {
            // The entry is dropped before the event is dispatched, so the message no longer counts
            // as downloading.
            downloadItems.remove(messageId);
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    transferListeners.transferFinished(roomId, messageId, errorCode, filePath, url, IM800Message.MessageDirection.INCOMING);
                }
            });
        }

        @Override
        public void onError(final int errorCode, String filePath) {
            downloadItems.remove(messageId);
            // A partial file left at the target path is deleted, so findDownloadedFile cannot
            // later mistake it for a finished download.
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()){
                    file.delete();
                }
            }

            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    transferListeners.transferFailed(roomId, messageId, errorCode, url, IM800Message.MessageDirection.INCOMING);
                }
            });
        }

    }


    /**
     * Each event goes to every registered wrapper, and each wrapper applies its own filter. The
     * copy-on-write set allows adding or removing listeners while events are delivered.
     */
    private static class TransferListenersWrapper implements M800MessageFileTransferListener {
        // Set is used in this class as the same listener could be added into this set.
        private final Set<FilteredTransferListener> listeners = new CopyOnWriteArraySet<>();

        void addListener(M800MessageFileTransferListener listener, M800MessageFileTransferFilter filter) {
            listeners.add(new FilteredTransferListener(filter, listener));
        }

        void removeListener(M800MessageFileTransferListener listener) {
            // Wrappers compare equal by their wrapped listener only.
            listeners.remove(new FilteredTransferListener(null, listener));
        }

        @Override
        public void transferStarted(String roomId, String messageId, String fileName, long totalSize, IM800Message.MessageDirection direction) {
            for (M800MessageFileTransferListener l : listeners) {
                l.transferStarted(roomId, messageId, fileName, totalSize, direction);
            }
        }

        @Override
        public void transferred(String roomId, String messageId, long bytes, long totalBytes, IM800Message.MessageDirection direction) {
            for (M800MessageFileTransferListener l : listeners) {
                l.transferred(roomId, messageId, bytes, totalBytes, direction);
            }
        }

        @Override
        public void transferFinished(String roomId, String messageId, int errorcode, String fileUrl, String newFileName, IM800Message.MessageDirection direction) {
            for (M800MessageFileTransferListener l : listeners) {
                l.transferFinished(roomId, messageId, errorcode, fileUrl, newFileName, direction);
            }
        }

        @Override
        public void transferFailed(String roomId, String messageId, int errorcode, String fileUrl, IM800Message.MessageDirection direction) {
            for (M800MessageFileTransferListener l : listeners) {
                l.transferFailed(roomId, messageId, errorcode, fileUrl, direction);
            }
        }

    }

    /** Keeps foreground tasks in sync with the file processing and transfer events. */
    private class ForegroundTasksListener
            implements UploadFileStatusCenter.ProcessFileListener, M800MessageFileTransferListener {

        /**
         * One timestamp is shared by all transfers, so the 500 ms window limits progress updates
         * across every message together, not per message.
         */
        private long lastUpdateTime;
        @Override
        public void transferStarted(String roomId, String messageId, String fileName, long totalSize, IM800Message.MessageDirection direction) {
            // Type codes in the bundle are 0 processing, 1 started, 2 in progress, 3 finished and
            // 4 failed.
            foregroundTaskManager.setForegroundTask(messageId, getTaskType(direction), "File transfer started", buildTaskBundle(1, roomId, messageId, 0, totalSize,-1));
        }

        @Override
        public void transferred(String roomId, String messageId, long bytes, long totalBytes, IM800Message.MessageDirection direction) {
            // Throttle progress updates to at most one per 500 ms.
            if(lastUpdateTime == 0 || System.currentTimeMillis() - lastUpdateTime >= 500) {
                lastUpdateTime = System.currentTimeMillis();
                foregroundTaskManager.setForegroundTask(messageId, getTaskType(direction), "Transferring file...", buildTaskBundle(2, roomId, messageId, bytes, totalBytes,-1));
            }
        }

        @Override
        public void transferFinished(String roomId, String messageId, int errorcode, String fileUrl, String newFileName, IM800Message.MessageDirection direction) {
            foregroundTaskManager.setForegroundTask(messageId, getTaskType(direction), "File transfer completed", buildTaskBundle(3, roomId, messageId, 0, 0,errorcode));
            foregroundTaskManager.removeForegroundTask(messageId, getTaskType(direction));
        }

        @Override
        public void transferFailed(String roomId, String messageId, int errorcode, String fileUrl, IM800Message.MessageDirection direction) {
            foregroundTaskManager.setForegroundTask(messageId, getTaskType(direction), "File transfer failed", buildTaskBundle(4, roomId, messageId, 0, 0,errorcode));
            foregroundTaskManager.removeForegroundTask(messageId, getTaskType(direction));
        }

        @Override
        public void onStart(String roomId, String messageId) {
            // Processing happens before any bytes move, so it is always recorded as an upload
            // task.
            foregroundTaskManager.setForegroundTask(messageId, TASK_TYPE_UPLOAD, "Processing file...",
                    buildTaskBundle(0, roomId, messageId, 0, 0,-1));
        }

        @Override
        public void onError(String roomId, String messageId) {
            logger.logMessage(TAG, "process finished");
        }

        @Override
        public void onComplete(String roomId, String messageId) {
            foregroundTaskManager
                    .removeForegroundTask(messageId, TASK_TYPE_UPLOAD);
        }

        private String getTaskType(IM800Message.MessageDirection direction) {
            // Any direction other than INCOMING, including null, counts as an upload.
            return direction == IM800Message.MessageDirection.INCOMING ?
                    TASK_TYPE_DOWNLOAD :
                    TASK_TYPE_UPLOAD;
        }

        private Bundle buildTaskBundle(int type, String roomId, String messageId, long bytes, long totalBytes, int errorCode) {
            Bundle bundle = new Bundle();
            // Bytes and totals are 0 when the event carries no progress, and the error code is -1
            // when there is no error.
            bundle.putParcelable(EXTRA_TRANSFER_INFO, new M800MessageFileTransferInfo(roomId, messageId, bytes, totalBytes, errorCode, type));
            return bundle;
        }
    }

    /**
     * A wrapper which filters out the file transfer events based on the given filter.
     */
    private static class FilteredTransferListener implements M800MessageFileTransferListener {

        private M800MessageFileTransferFilter filter;
        private M800MessageFileTransferListener listener;

        public FilteredTransferListener(M800MessageFileTransferFilter filter, M800MessageFileTransferListener listener) {
            this.filter = filter;
            this.listener = listener;
        }

        @Override
        public void transferStarted(String roomId, String messageId, String fileName, long totalSize, IM800Message.MessageDirection direction) {
            if (filter.filter(roomId, messageId, direction)) {
                listener.transferStarted(roomId, messageId, fileName, totalSize, direction);
            }
        }

        @Override
        public void transferred(String roomId, String messageId, long bytes, long totalBytes, IM800Message.MessageDirection direction) {
            if (filter.filter(roomId, messageId, direction)) {
                listener.transferred(roomId, messageId, bytes, totalBytes, direction);
            }
        }

        @Override
        public void transferFinished(String roomId, String messageId, int errorcode, String fileUrl, String newFileName, IM800Message.MessageDirection direction) {
            if (filter.filter(roomId, messageId, direction)) {
                listener.transferFinished(roomId, messageId, errorcode, fileUrl, newFileName, direction);
            }
        }

        @Override
        public void transferFailed(String roomId, String messageId, int errorcode, String fileUrl, IM800Message.MessageDirection direction) {
            if (filter.filter(roomId, messageId, direction)) {
                listener.transferFailed(roomId, messageId, errorcode, fileUrl, direction);
            }
        }

        /**
         * Equality and hash use only the wrapped listener. This lets removeListener match with a
         * null filter, and it means a listener is registered at most once whatever its filter.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof FilteredTransferListener) {
                FilteredTransferListener listener2 = (FilteredTransferListener) o;
                return this.listener.equals(listener2.listener);
            }

            return false;
        }

        @Override
        public int hashCode() {
            return listener.hashCode();
        }

    }

    interface Module {
        DbObjectProvider getDbObjectProvider();
        ManagedObjectContext getManagedObjectContext();
        M800ImageCacheManager getImageCacheManager();
        MimeTypeRetriver getMimeTypeRetriever();
        PreviewImageGeneratorProvider getPreviewImageGeneratorProvider();
        FileConfigs getFileConfigs();
        M800BitmapHelper getBitmapHelper();
        ObjectMapper getObjectMapper();
        Logger getLogger();
        FileDownloadHelper getFileDownloadHelper();
        ElvavoScheduler getScheduler();
        M800ForegroundTaskManager getForegroundTaskManager();
        UploadFileStatusCenter getUploadFileStatusCenter();
    }

    /**
     * This is the default wiring used by getInstance.
     */
    static class ModuleImpl implements Module {

        DbObjectProvider dbObjectProvider;
        ManagedObjectContext managedObjectContext;
        M800ImageCacheManager imageCacheManager;
        MimeTypeRetriver mimeTypeRetriever;
        Logger logger;
        FileDownloadHelper fileDownloadHelper;
        FileConfigs fileConfigs;
        M800BitmapHelper bitmapHelper;
        PreviewImageGeneratorProvider previewImageGeneratorProvider;
        ObjectMapper objectMapper;
        ElvavoScheduler scheduler;
        M800ForegroundTaskManager foregroundTaskManager;
        UploadFileStatusCenter uploadFileStatusCenter;

        private static ModuleImpl create() {
            return new ModuleImpl();
        }

        ModuleImpl() {
            ChatModule chatModule = ChatModuleImpl.getInstance();

            this.dbObjectProvider = new DbObjectProvider();
            this.managedObjectContext = new ManagedObjectContext();
            this.imageCacheManager = M800ImageCacheManager.getInstance();
            this.mimeTypeRetriever = new MimeTypeRetriver();
            // The logger, file configs, scheduler and upload status center come from the chat
            // module, so this manager shares them with chat.
            this.logger = chatModule.getLogger();
            this.fileDownloadHelper = new FileDownloadHelper(logger);
            MediaDataRetriverFactory mmrFactory = new MediaDataRetriverFactory();
            this.fileConfigs = chatModule.getFileConfigs();
            this.bitmapHelper = new M800BitmapHelper(logger);
            ImagePreviewImageGenerator imageGenerator = new ImagePreviewImageGenerator(mmrFactory, imageCacheManager, bitmapHelper, fileConfigs);
            AudioPreviewImageGenerator audioGenerator = new AudioPreviewImageGenerator(mmrFactory, imageCacheManager, bitmapHelper, fileConfigs);
            VideoPreviewImageGenerator videoGenerator = new VideoPreviewImageGenerator(mmrFactory, imageCacheManager, bitmapHelper, fileConfigs);
            UnknownPreviewImageGenerator unknownGenerator = new UnknownPreviewImageGenerator(mmrFactory, imageCacheManager, bitmapHelper, fileConfigs);
            this.previewImageGeneratorProvider = new PreviewImageGeneratorProvider(imageGenerator, videoGenerator, audioGenerator, unknownGenerator, new FileMimeTypeMatcher());
            this.objectMapper = new ObjectMapper();
            this.scheduler = chatModule.getScheduler();
            this.foregroundTaskManager = M800ForegroundTaskManager.getInstance();
            this.uploadFileStatusCenter = chatModule.getUploadFileStatusCenter();
        }

        @Override
        public DbObjectProvider getDbObjectProvider() {
            return dbObjectProvider;
        }

        @Override
        public ManagedObjectContext getManagedObjectContext() {
            return managedObjectContext;
        }

        @Override
        public M800ImageCacheManager getImageCacheManager() {
            return imageCacheManager;
        }

        @Override
        public MimeTypeRetriver getMimeTypeRetriever() {
            return mimeTypeRetriever;
        }

        @Override
        public PreviewImageGeneratorProvider getPreviewImageGeneratorProvider() {
            return previewImageGeneratorProvider;
        }

        @Override
        public FileConfigs getFileConfigs() {
            return fileConfigs;
        }

        @Override
        public M800BitmapHelper getBitmapHelper() {
            return bitmapHelper;
        }

        @Override
        public ObjectMapper getObjectMapper() {
            return objectMapper;
        }

        @Override
        public Logger getLogger() {
            return logger;
        }

        @Override
        public FileDownloadHelper getFileDownloadHelper() {
            return fileDownloadHelper;
        }

        @Override
        public ElvavoScheduler getScheduler() {
            return scheduler;
        }

        @Override
        public M800ForegroundTaskManager getForegroundTaskManager() {
            return foregroundTaskManager;
        }

        @Override
        public UploadFileStatusCenter getUploadFileStatusCenter() {
            return uploadFileStatusCenter;
        }

    }

}
