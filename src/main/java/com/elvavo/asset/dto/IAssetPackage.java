/*
 * The contract for an installed package: indexed asset ids and preview icons, plus the package id,
 * type, icons, localized names and default flag.
 */
package com.elvavo.asset.dto;

import java.util.Map;

public interface IAssetPackage {
	
	public int size();
	
	public String getAssetId(final int index) throws IndexOutOfBoundsException;

	public String getPreviewIconPath(final int index) throws IndexOutOfBoundsException;

	public String getPackageId();
	
	public String getType();
	
	public String getPackageTabIconPath();

	public String getPackageIconUri();

	public Map<String, String> getNames();

    public String getName(String locale);

	public boolean isDefaultPackage();
}
