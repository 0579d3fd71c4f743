/*
 * Resolves asset data either from a file already recorded in the database or by starting a
 * download through ElvavoAssetDataDownloader. Both routes end with the listener's onFailed
 * receiving a path.
 */
package com.elvavo.asset.utils;

import com.elvavo.database.DBStoreItemAsset;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.ProgressListener;

import java.io.File;

public class ElvavoAssetDataManager implements IAssetDataManager {

	/**
	 * When a recorded file exists, the listener is called at once with code 0 through the same
	 * onFailed callback a finished download uses, and true is returned. Otherwise the download
	 * starts and false is returned.
	 */
	@Override
	public boolean fetchAsset(String type, String resource, File destFolder, ProgressListener listener, boolean alwaysDownload) {
		final boolean fileExist;
		final File assetFile = findAssetFile(type, resource, alwaysDownload);

		if (assetFile == null) {
			fileExist = false;
		} else {
			fileExist = true;
		}

		if (!fileExist) {
			ElvavoAssetDataDownloader.getInstance().download(type, resource, listener, destFolder);
		} else if (listener != null) {
			listener.onFailed(0, null, assetFile.getAbsolutePath());
		}

		return fileExist;
	}

	public File findAssetFile(String type, String resource, final boolean validate) {
		final ManagedObjectContext managedObjectContext = new ManagedObjectContext();
		final DBStoreItemAsset dbStoreItemAsset = ManagedObjectFactory.StoreAssetManagement.findStoreItemAsset(type, resource, managedObjectContext, false);
		return dbStoreItemAsset == null ? null : dbStoreItemAsset.getFile(validate);
	}

	@Override
	public boolean hasAsset(String type, String resource) {
		// True only when the downloader returns a non-null caller listener for this type and
		// resource; a stored file alone does not make it true.
		return getProgressListener(type, resource) != null;
	}

	@Override
	public ProgressListener getProgressListener(String type, String resource) {
		return ElvavoAssetDataDownloader.getInstance().findProgressListener(type, resource);
	}
}
