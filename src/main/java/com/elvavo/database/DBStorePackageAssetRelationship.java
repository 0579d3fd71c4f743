/*
 * Maps link rows that place an asset in a package: each row ties an itemId and categoryId to one
 * assetId with an assetOrder. The UNIQUE key allows a given asset only once per item and category.
 * DBStorePackageAssetView joins these rows to DBStoreItemAsset on assetId and categoryId.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

public class DBStorePackageAssetRelationship extends ManagedObject {

    public static final ElvavoTable table = ElvavoTable.StorePackageAssetRelationship;
    public static final String tableName = table.getTableName();

    @Override
    public M800Table getTable() {
        return hasListeners();
    }

    /**
     * A failed CREATE TABLE skips the indexes; either error is logged, not thrown.
     */
    protected static void createTable(SQLiteDatabase db) {
        final String sql = "CREATE TABLE " + tableName + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "itemId VARCHAR NOT NULL," +
                "categoryId VARCHAR NOT NULL," +
                "assetId VARCHAR NOT NULL," +
                "assetOrder INTEGER," +
                "UNIQUE(itemId,categoryId,assetId)" +
                ");";

        try {
            db.execSQL(sql);
            createIndexes(db);

        } catch (Exception e) {
            Log.error("Error on create DBStorePackageAssetRelationship", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.createIndexSql(tableName, "_id"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "itemId"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "assetId"));
    }

    /**
     * The index drops share one try, so a failure there skips the later index drops, but the table
     * drop still runs in its own try.
     */
    protected static void dropTable(SQLiteDatabase db) {
        try {
            db.execSQL(ElvavoDB.dropIndexSql(tableName, "_id"));
            db.execSQL(ElvavoDB.dropIndexSql(tableName, "itemId"));
            db.execSQL(ElvavoDB.dropIndexSql(tableName, "assetId"));

        } catch (Exception e) {
            Log.error("Error on drop index DBStorePackageAssetRelationship", e);
        }

        try {
            db.execSQL(ElvavoDB.dropTableSql(tableName));

        } catch (Exception e) {
            Log.error("Error on drop DBStorePackageAssetRelationship", e);
        }
    }

    /**
     * Drops and recreates the table, losing every link row that DBStorePackageAssetView reads.
     */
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

    public void setCategoryId(String categoryId) {
        this.setValue("categoryId", categoryId);
    }

    public void setAssetId(String assetId) {
        this.setValue("assetId", assetId);
    }

    public void setAssetOrder(int order) {
        this.setValue("assetOrder", order);
    }
}
