/*
 * A process-wide facade over the asset subsystem: one lazily created instance owns a previews
 * manager, a package manager and a data manager, and forwards each interface call to the matching
 * one. Callers reach previews, installed packages and downloadable asset data through
 * getInstance(). The three delegates are therefore created once, in the private constructor, and
 * every caller shares them. Beyond forwarding, it rejects null item ids for install and delete,
 * and it notifies the storefront manager after a package is deleted.
 */
package com.elvavo.asset;

import com.elvavo.Log;
import com.elvavo.asset.dto.IAssetPackage;
import com.elvavo.asset.utils.IAssetDataManager;
import com.elvavo.asset.utils.IAssetPackageManager;
import com.elvavo.asset.utils.IAssetPackagePreviewsManager;
import com.elvavo.asset.utils.ElvavoAssetDataManager;
import com.elvavo.asset.utils.ElvavoAssetPackageManager;
import com.elvavo.asset.utils.ElvavoAssetPackagePreviewsManager;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.store.ElvavoStorefrontManager;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ElvavoAssetManager implements IAssetDataManager, IAssetPackageManager, IAssetPackagePreviewsManager {

	/**
	 * volatile makes the instance written inside the synchronized block visible to threads that
	 * read it in the first, unsynchronized check.
	 */
	private static volatile ElvavoAssetManager instance = null;

	/**
	 * Double-checked locking: the outer null test skips the lock once the instance exists, and the
	 * inner test stops two threads that both saw null from each creating one.
	 */
	public static ElvavoAssetManager getInstance() {
		if (instance == null) {
			synchronized (ElvavoAssetManager.class) {
				if (instance == null) {
					instance = new ElvavoAssetManager();
				}
			}
		}
		return instance;
	}

	private final IAssetPackagePreviewsManager previewsManager;
	private final IAssetPackageManager packageManager;
	private final IAssetDataManager dataManager;

	private ElvavoAssetManager() {
		previewsManager = new ElvavoAssetPackagePreviewsManager();
		packageManager = new ElvavoAssetPackageManager();
		dataManager = new ElvavoAssetDataManager();
	}

	/**
	 * Entry point for store items: takes the identifier and preview URI from the ServerItem, then
	 * follows the same path as loadPreviews.
	 */
	public void loadItemPreviews(final ServerItem item, final String folder, final IGetItemPreviewsListener listener) {
		loadPreviews(item.getIdentifier(), item.getPreview(), folder, listener);
	}

	@Override
	public void loadPreviews(String identifier, String uri, String folder, IGetItemPreviewsListener listener) {
		previewsManager.loadPreviews(identifier, uri, folder, listener);
	}

	@Override
	public List<IAssetPackage> listPackages(String type) {
		return packageManager.listPackages(type);
	}

	@Override
	public IAssetPackage getPackage(String packageId) {
		return packageManager.getPackage(packageId);
	}

	@Override
	public boolean installPackage(final String itemId,
								  final File contentZipFile,
								  final File destFolder,
								  final boolean isDefault,
								  final Map<String, String> names,
								  final String iconUri) {
		// A null itemId returns false without reaching the package manager.
		if (itemId != null) {
			return packageManager.installPackage(itemId, contentZipFile, destFolder, isDefault, names, iconUri);
		}
		else {
			return false;
		}
	}

	@Override
	public boolean deletePackage(final String itemId) {
		// A null id is logged as an unexpected state and returns false; claimPackage runs only
		// after the package manager reports a successful delete.
		if (itemId == null) {
			Log.wtf("itemId is null while deleting asset package");
			return false;
		} else if (packageManager.deletePackage(itemId)) {
			ElvavoStorefrontManager.claimPackage(itemId);
			return true;
		}
		return false;
	}

	@Override
	public boolean reorderPackages(List<IAssetPackage> packages) {
		return packageManager.reorderPackages(packages);
	}

	@Override
	public boolean fetchAsset(String type, String resource, File destFolder, ProgressListener listener, boolean alwaysDownload) {
		return dataManager.fetchAsset(type, resource, destFolder, listener, alwaysDownload);
	}

	@Override
	public boolean hasAsset(String type, String resource) {
		return dataManager.hasAsset(type, resource);
	}

	@Override
	public ProgressListener getProgressListener(String type, String resource) {
		return dataManager.getProgressListener(type, resource);
	}
}
