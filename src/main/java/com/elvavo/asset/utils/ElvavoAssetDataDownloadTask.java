/*
 * A download task for one asset's zip, carrying its type, resource name and zip destination; its
 * task id concatenates the type and the resource name.
 */
package com.elvavo.asset.utils;

import com.elvavo.filetransfer.IElvavoDownloaderTask;

import java.io.File;

class ElvavoAssetDataDownloadTask implements IElvavoDownloaderTask {

    protected final String type;
    protected final String resourceName;
    protected final File zipFile;

    public ElvavoAssetDataDownloadTask(String type, String resourceName, File zipFile) {
        this.type = type;
        this.resourceName = resourceName;
        this.zipFile = zipFile;
    }

    @Override
    public String getTaskId() {
        return type + resourceName;
    }
}
