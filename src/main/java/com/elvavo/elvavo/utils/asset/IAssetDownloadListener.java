package com.elvavo.elvavo.utils.asset;

/**
 * Receives an asset once it is downloaded and unpacked. Called on the main thread.
 */
public interface IAssetDownloadListener<T extends Asset> {

    void onAssetLoaded(T asset);

    void onError(int errorCode, String assetId);

    void onDownloadProgress(long progress);

    void onFileProgress(String filePath, long progress);
}
