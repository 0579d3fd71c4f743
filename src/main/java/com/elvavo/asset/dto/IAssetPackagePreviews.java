/*
 * The contract for package previews: a type plus indexed asset ids and preview icon paths.
 */
package com.elvavo.asset.dto;

public interface IAssetPackagePreviews {
	public String getType();
	
	public int size();

	public String getAssetId(final int index) throws IndexOutOfBoundsException;

	public String getPreviewIconPath(final int index) throws IndexOutOfBoundsException;
}
