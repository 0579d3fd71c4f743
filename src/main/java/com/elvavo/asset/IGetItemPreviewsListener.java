/*
 * A callback pair for preview loading: the loaded previews on success, or a message on failure.
 */
package com.elvavo.asset;

import com.elvavo.asset.dto.IAssetPackagePreviews;

public interface IGetItemPreviewsListener {
	public void onPreviewsLoaded(IAssetPackagePreviews previews);
	public void onPreviewsFailed(String message);
}
