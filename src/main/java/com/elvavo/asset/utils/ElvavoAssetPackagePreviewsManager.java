/*
 * Loads the previews of an asset package from the folder parentPath/packageId, or downloads them
 * when they are not there. If the parser can already read a manifest from that folder, the
 * listener is called at once on the calling thread. Otherwise the folder is made ready and
 * preview.zip is downloaded into it, and the download callbacks pass the result on to the parser
 * or report an HTTP failure. The listener may be null; every call to it is guarded.
 */
package com.elvavo.asset.utils;

import com.elvavo.asset.IGetItemPreviewsListener;
import com.elvavo.asset.dto.IAssetPackagePreviews;
import com.elvavo.filetransfer.FileDownload;
import com.elvavo.filetransfer.ProgressListener;

import java.io.File;

public class ElvavoAssetPackagePreviewsManager implements
        IAssetPackagePreviewsManager {
    /**
     * Used both for the direct manifest check and for unpacking the downloaded archive.
     */
    private IAssetPackagePreviewsParser parser;

    public ElvavoAssetPackagePreviewsManager() {
        this.parser = new ElvavoAssetPackagePreviewsParser();
    }

    @Override
    public void loadPreviews(String packageId, String url,
                             String parentPath, final IGetItemPreviewsListener listener) {
        // The same folder holds the manifest and the downloaded archive, e.g. parentPath "/data/p"
        // and packageId "abc" give "/data/p/abc".
        final File folder = new File(parentPath, packageId);
        IAssetPackagePreviews previews = parser.parsePreviews(folder);
        if (previews != null) {
            // Found the previews, call the listener directly
            if (listener != null) {
                listener.onPreviewsLoaded(previews);
            }
        } else {
            // A plain file at the folder's path is deleted first, or mkdirs could not create the
            // directory there; the results of delete and mkdirs are not checked.
            if (!folder.isDirectory()) {
                if (folder.isFile()) {
                    folder.delete();
                }
                folder.mkdirs();
            }
            // Start download
            File zipFile = new File(folder, "preview.zip");
            FileDownload.download(url, zipFile.getAbsolutePath(), new ProgressListener() {
                @Override
                public void onStarted(String path, long length) {
                }

                @Override
                public void onProgress(long transferred) {
                }

                @Override
                public void onFailed(int code, String message, String filePath) {
                    File zipFile = new File(filePath);
                    parser.parsePreviewsAsync(zipFile, folder, listener);
                }

                @Override
                public void onError(int statusCode, String message) {
                    if (listener != null) {
                        // Only the status code is reported, prefixed with "HTTP failed: ".
                        listener.onPreviewsFailed("HTTP failed: " + statusCode);
                    }
                }
            });
        }
    }

}
