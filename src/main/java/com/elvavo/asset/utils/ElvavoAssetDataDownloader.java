/*
 * A singleton downloader for asset zips. download builds a task and wraps the caller's listener,
 * the base ElvavoDownloader runs the task through execute, and the wrapper post-processes the
 * finished file. The zip is written to folderDir/resourceName.zip and unpacked into
 * folderDir/resourceName, after which the asset's database record is pointed at that folder. A
 * running download is found again by its task id, which is the type followed by the resource name.
 */
package com.elvavo.asset.utils;

import com.elvavo.database.DBStoreItemAsset;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.FileDownload;
import com.elvavo.filetransfer.ElvavoDownloader;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.store.ElvavoStoreDownloadError;
import com.elvavo.utils.ElvavoFileUtil;

import java.io.File;

class ElvavoAssetDataDownloader extends ElvavoDownloader<ElvavoAssetDataDownloadTask> {
    private static ElvavoAssetDataDownloader instance = null;

    /**
     * Synchronized on the class, so concurrent first calls create only one downloader.
     */
    public static synchronized ElvavoAssetDataDownloader getInstance() {
        if (instance == null)
            instance = new ElvavoAssetDataDownloader();

        return instance;
    }

    private ElvavoAssetDataDownloader() {
        super(4, 0);
    }

    public void download(final String type, final String resourceName, final ProgressListener listener, final File folderDir) {
        // Both paths share the same base: for example, resource "r1" in /data gives /data/r1.zip
        // for the download and /data/r1 as the unzip target.
        final File zipFile = new File(folderDir, resourceName + ".zip");
        final ElvavoAssetDataDownloadTask task = new ElvavoAssetDataDownloadTask(type, resourceName, zipFile);

        super.startDownload(task, new WrapedProgressListener(task, listener, new File(folderDir, resourceName)));
    }

    @Override
    protected void execute(final ElvavoDownloaderListener<ElvavoAssetDataDownloadTask> listener) {
        final ElvavoAssetDataDownloadTask task = listener.getTask();

        final String type = task.type.toLowerCase();
        final String resourceName = task.resourceName;
        final String dest = task.zipFile.getAbsolutePath();
        // The remote path uses the lower-cased type, while the task id keeps the original case.
        // For example, type "Sticker" and resource "r1" download from /resources/sticker/r1.
        final String remoteUriPart = "/resources/" + type + "/" + resourceName;

        FileDownload.download(remoteUriPart, dest, listener);
    }

    public ProgressListener findProgressListener(final String type, final String resourceName) {
        // The key must match getTaskId, which is the type followed by the resource name. The
        // wrapper is unwrapped so callers get back the listener they passed in, or null when
        // nothing is registered under that key.
        final WrapedProgressListener listener = (WrapedProgressListener) super.getProgressListener(type + resourceName);
        return listener == null ? null : listener.listener;
    }

    /**
     * A null-tolerant relay around the caller's listener that turns a completed zip into an
     * unpacked, recorded folder before reporting.
     */
    private static class WrapedProgressListener implements ProgressListener {
        private final ElvavoAssetDataDownloadTask task;
        private final ProgressListener listener;
        private final File file;

        public WrapedProgressListener(ElvavoAssetDataDownloadTask task, ProgressListener listener, File file) {
            this.task = task;
            this.listener = listener;
            this.file = file;
        }

        @Override
        public void onStarted(final String filePath, long totalSize) {
            if (listener != null) {
                listener.onStarted(filePath, totalSize);
            }
        }

        @Override
        public void onProgress(long progress) {
            if (listener != null) {
                listener.onProgress(progress);
            }
        }

        @Override
        public void onFailed(int returnCode, final String identity, final String filePath) {
            // Here onFailed is the completion callback, and filePath names the downloaded zip. The
            // asset record gets the folder, and the caller receives onFailed with the folder path
            // rather than the zip path, only when the zip is a file, unzips into the target
            // folder, and that folder is readable and not empty.
            final File mxfFile = new File(filePath);

            if (mxfFile.isFile() && ElvavoFileUtil.unzipFile(mxfFile, file, 5)) {
                if (file.isDirectory() && file.canRead() && file.listFiles().length > 0) {
                    final ManagedObjectContext managedObjectContext = new ManagedObjectContext();
                    final DBStoreItemAsset dbStoreItemAsset = ManagedObjectFactory.StoreAssetManagement.findStoreItemAsset(task.type, task.resourceName, managedObjectContext, true);
                    dbStoreItemAsset.setFile(file);
                    managedObjectContext.save();

                    if (listener != null) {
                        listener.onFailed(returnCode, identity, file.getAbsolutePath());
                    }

                    return;
                }
            }

            // Any other outcome, such as a missing zip or an empty unzip folder, is reported as
            // onError with the InvalidDownloadContent code and the zip path.
            if (listener != null) {
                listener.onError(ElvavoStoreDownloadError.InvalidDownloadContent.getCode(), filePath);
            }
        }

        @Override
        public void onError(int returnCode, String message) {
            if (listener != null) {
                listener.onError(returnCode, message);
            }
        }
    }
}
