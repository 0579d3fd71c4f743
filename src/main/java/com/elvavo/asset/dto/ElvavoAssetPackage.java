/*
 * A read-only view of one installed package that combines its database package record with its
 * ordered list of asset records. Index-based accessors read the list directly, and package-level
 * values come from the record. Lookups by asset id use a map built from the list on first use.
 */
package com.elvavo.asset.dto;

import com.google.common.collect.Maps;
import com.elvavo.database.DBStoreItemAsset;
import com.elvavo.database.DBStoreItemPackage;

import java.util.List;
import java.util.Map;

public class ElvavoAssetPackage implements IAssetPackage {

	private final List<DBStoreItemAsset> mAssetList;
	private final DBStoreItemPackage mItemPackage;
	/**
	 * initializeAssetMap builds this lazily and never rebuilds it, so it reflects the list as it
	 * was at the first id lookup.
	 */
	private Map<String, DBStoreItemAsset> mAssetMap = null;

	public ElvavoAssetPackage(DBStoreItemPackage itemPackage, List<DBStoreItemAsset> itemAssetList) {
		this.mItemPackage = itemPackage;
		this.mAssetList = itemAssetList;
	}

	@Override
	public String getAssetId(int index) throws IndexOutOfBoundsException {
		return mAssetList.get(index).getAssetId();
	}

	@Override
	public String getPreviewIconPath(int index) throws IndexOutOfBoundsException {
		return mAssetList.get(index).getImagePath();
	}

	@Override
	public String getPackageTabIconPath() {
		return mItemPackage.getTabIconPath();
	}

	@Override
	public String getPackageIconUri() {
		return mItemPackage.getPackageIconUri();
	}

	@Override
	public String getName(String locale) {
        // Falls back to the "en" entry when the locale has none. For example, getName("de") with
        // names {en: Stickers} returns Stickers; if neither key exists, the result is null.
        final Map<String, String> names = mItemPackage.getNames();
        final String localizedName = names.get(locale);
		return localizedName != null ? localizedName : names.get("en");
	}

    @Override
    public Map<String, String> getNames() {
		return mItemPackage.getNames();
    }

	@Override
	public String getType() {
		return mItemPackage.getCategoryId();
	}

	@Override
	public String getPackageId() {
		return mItemPackage.getItemId();
	}

	@Override
	public boolean isDefaultPackage() {
		// ElvavoAssetPackageManager sets the type flag from the isDefault argument when it
		// installs the package.
		return mItemPackage.isTypeFlag();
	}

	@Override
	public int size() {
		return mAssetList.size();
	}

	public boolean containAsset(final String assetId) {
		initializeAssetMap();
		return mAssetMap.containsKey(assetId);
	}

	public DBStoreItemAsset getAsset(final String assetId) {
		initializeAssetMap();
		return mAssetMap.get(assetId);
	}

	public DBStoreItemPackage getDbStoreItemPackage() {
		return mItemPackage;
	}

	/**
	 * When two assets share an id, the later one in the list wins, because put overwrites the
	 * earlier entry.
	 */
	private void initializeAssetMap() {
		if (mAssetMap == null) {
			mAssetMap = Maps.newHashMap();

			for (final DBStoreItemAsset asset : mAssetList) {
				mAssetMap.put(asset.getAssetId(), asset);
			}
		}
	}
}
