/*
 * The contract for installed packages: list them by type, install one from a content zip with a
 * default flag, names and icon URI, reorder them, and look up or delete one by package id.
 */
package com.elvavo.asset.utils;

import com.elvavo.asset.dto.IAssetPackage;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface IAssetPackageManager {

	public List<IAssetPackage> listPackages(String type);

    public boolean installPackage(final String packageId,
                                  final File contentZipFile,
                                  final File destFolder,
                                  final boolean isDefault,
                                  final Map<String, String> packageNameMap,
                                  final String iconUri);

	public boolean reorderPackages(List<IAssetPackage> assetPackageList);

	public IAssetPackage getPackage(final String packageId);

	public boolean deletePackage(final String packageId);
}
