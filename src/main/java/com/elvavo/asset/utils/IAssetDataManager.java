/*
 * The contract for asset data: checking an asset, fetching it into a target folder with progress
 * reporting, and finding a running download's listener.
 */
package com.elvavo.asset.utils;

import com.elvavo.filetransfer.ProgressListener;

import java.io.File;

public interface IAssetDataManager {
    public boolean hasAsset(String type, String resource);

    public boolean fetchAsset(String type, String resource, File targetDir, ProgressListener listener, boolean forceDownload);

    public ProgressListener getProgressListener(String type, String resource);
}
