/*
 * The contract for loading an item's previews from a URI into a folder, with the outcome reported
 * through a listener.
 */
package com.elvavo.asset.utils;

import com.elvavo.asset.IGetItemPreviewsListener;

public interface IAssetPackagePreviewsManager {
	public void loadPreviews(final String identifier, final String uri, final String folder, final IGetItemPreviewsListener listener);
}
