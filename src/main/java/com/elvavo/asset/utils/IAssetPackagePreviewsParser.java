/*
 * Declares parsing of a previews file into an IAssetPackagePreviews, either returned directly or
 * delivered later, given a folder, through an IGetItemPreviewsListener.
 */
package com.elvavo.asset.utils;

import com.elvavo.asset.IGetItemPreviewsListener;
import com.elvavo.asset.dto.IAssetPackagePreviews;

import java.io.File;

public interface IAssetPackagePreviewsParser {
	public IAssetPackagePreviews parsePreviews(final File previewsFile);
	public void parsePreviewsAsync(final File previewsFile, final File folderFile, final IGetItemPreviewsListener listener);
}
