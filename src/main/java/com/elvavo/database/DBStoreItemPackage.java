/*
 * Maps a store package row, unique by itemId, with its category, order, a 0/1 type flag, icon
 * locations, localized names and its list of asset ids. Names are kept as one JSON object string,
 * written and read with the mapper from ElvavoJson. Asset ids are kept as one delimited string,
 * passed through ElvavoSimpleCrypto.encrypt before storage and decrypt after. removeUnlistedAssets
 * uses that stored list to filter DBStoreItemAsset objects a caller has loaded, so setAssetList
 * must have stored ids on this row for the filter to keep anything.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elvavo.Log;
import com.elvavo.json.ElvavoJson;
import com.elvavo.utils.ElvavoSimpleCrypto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBStoreItemPackage extends ManagedObject {

    public static final ElvavoTable table = ElvavoTable.StoreItemPackage;
    public static final String tableName = table.getTableName();

    @Override
    public M800Table getTable() {
        return hasListeners();
    }

    protected static void createTable(SQLiteDatabase db) {
        final String sql = "CREATE TABLE " + tableName + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "itemId VARCHAR NOT NULL," +
                "categoryId VARCHAR NOT NULL," +
                "packageOrder INTEGER," +
                "type INTEGER," +
                "tabIconPath VARCHAR," +
                "packageIconUri VARCHAR," +
                "names VARCHAR," +
                "assetList VARCHAR," +
                "UNIQUE(itemId)" +
                ");";

        try {
            db.execSQL(sql);
            createIndexes(db);

        } catch (Exception e) {
            Log.error("Error on create DBStoreItemPackage", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.createIndexSql(tableName, "_id"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "itemId"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "categoryId"));
    }

    /**
     * Each try stands alone, so a failed index drop does not stop the table drop.
     */
    protected static void dropTable(SQLiteDatabase db) {
        try {
            db.execSQL(ElvavoDB.dropIndexSql(tableName, "_id"));
            db.execSQL(ElvavoDB.dropIndexSql(tableName, "itemId"));
            db.execSQL(ElvavoDB.dropIndexSql(tableName, "categoryId"));

        } catch (Exception e) {
            Log.error("Error on drop index DBStoreItemPackage", e);
        }

        try {
            db.execSQL(ElvavoDB.dropTableSql(tableName));

        } catch (Exception e) {
            Log.error("Error on drop DBStoreItemPackage", e);
        }
    }

    public static void recreate(SQLiteDatabase db) {
        dropTable(db);
        createTable(db);
    }

    public ElvavoTable hasListeners() {
        return table;
    }

    public void setItemId(String itemId) {
        this.setValue("itemId", itemId);
    }

    public String getItemId() {
        return this.getValue("itemId");
    }

    public void setCategoryId(String categoryId) {
        this.setValue("categoryId", categoryId);
    }

    public String getCategoryId() {
        return this.getValue("categoryId");
    }

    public void setPackageOrder(int order) {
        this.setValue("packageOrder", order);
    }

    private void setType(int type) {
        this.setValue("type", type);
    }

    /**
     * getInteger yields null for an unset or null column, and then defaultValue is returned.
     */
    private int getTypeOrDefault(int defaultValue) {
        final Integer value = this.getInteger("type");
        return value != null ? value.intValue() : defaultValue;
    }

    public void setTypeFlag(boolean enabledFlag) {
        this.setType(enabledFlag ? 1 : 0);
    }

    /**
     * True only for a stored 1; 0, null or any other value reads as false.
     */
    public boolean isTypeFlag() {
        return (this.getTypeOrDefault(0) == 1);
    }

    public void setTabIconPath(String tabIconPath) {
        this.setValue("tabIconPath", tabIconPath);
    }

    public String getTabIconPath() {
        return this.getValue("tabIconPath");
    }

    public void setPackageIconUri(String packageIconUri) {
        this.setValue("packageIconUri", packageIconUri);
    }

    public String getPackageIconUri() {
        return this.getValue("packageIconUri");
    }

    /**
     * A null map, or one the mapper cannot write, stores null in the column; the write error is
     * logged at debug level.
     */
    public void setNames(Map<String, String> names) {
        String namesJson = null;
        if (names != null) {
            try {
                ObjectMapper mapper = ElvavoJson.objectMapperWithNonNull();
                namesJson = mapper.writeValueAsString(names);
            } catch (JsonProcessingException e) {
                Log.d("DBStoreTransaction.setName", e.getMessage(), e);
            }
        }

        setNamesJson(namesJson);
    }

    public void setNamesJson(String namesJson) {
        this.setValue("names", namesJson);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public Map<String, String> getNames() {
        // Keeps the value from Maps.newHashMap() when the column is null or the JSON is unreadable. Entries
        // come from a raw Map, so their types are not checked.
        Map<String, String> result = Maps.newHashMap();
        String namesJson = this.getValue("names");
        if (namesJson != null) {
            try {
                ObjectMapper mapper = ElvavoJson.objectMapperWithNonNull();
                result = mapper.readValue(namesJson, Map.class);
            } catch (Exception e) {
                Log.d("DBStoreTransaction.getNames", e.getMessage(), e);
            }
        }
        return result;
    }

    // Stores the asset ids as one "|id1|id2|" string.
    public void setAssetList(Collection<String> assetList) {
        // A null collection leaves the stored list as it was, while an empty one clears it to
        // null.
        if (assetList == null)
            return;

        if (assetList.isEmpty()) {
            this.setValue("assetList", null);
            return;
        }

        // A bar leads and each id is followed by another: ["a", "b"] becomes "|a|b|", so every id
        // sits between two bars, as removeUnlistedAssets expects.
        StringBuilder sb = new StringBuilder();
        sb.append('|');
        for (String assetId : assetList) {
            sb.append(assetId);
            sb.append('|');
        }

        // The column holds the encrypted text; getAssetList decrypts it before any search.
        this.setValue("assetList", ElvavoSimpleCrypto.encrypt(sb.toString()));
    }

    private String getAssetList() {
        String rawList = getValue("assetList");
        if (rawList == null)
            return null;

        String assetList = ElvavoSimpleCrypto.decrypt(rawList);
        return assetList;
    }

    /**
     * A null stored list empties the caller's list entirely. Otherwise an asset is kept only if
     * "|id|" occurs in the decrypted list: with "|a|b|", ids a and b stay and c is removed, and
     * the bars stop id a from matching inside "|ab|".
     */
    public void removeUnlistedAssets(List<DBStoreItemAsset> assetList) {
        if (assetList == null)
            return;

        String rawList = getAssetList();

        if (rawList == null) {
            assetList.clear();
        } else {
            // Collects first and removes afterwards, because removing from the list during the
            // for-each could throw ConcurrentModificationException.
            Set<DBStoreItemAsset> removeList = Sets.newHashSet();
            for (DBStoreItemAsset packageAsset : assetList) {
                final String seperatedAssetId = '|' + packageAsset.getAssetId() + '|';
                if (!rawList.contains(seperatedAssetId)) {
                    removeList.add(packageAsset);
                }
            }
            assetList.removeAll(removeList);
        }
    }
}
