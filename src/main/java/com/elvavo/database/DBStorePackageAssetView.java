/*
 * Defines a SQLite view that joins each DBStoreItemAsset row with the relationship rows that share
 * its assetId and categoryId. The LEFT JOIN keeps assets without a link, with null link columns,
 * and repeats an asset once for each link. Overriding hasListeners makes getTable map to the view.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

class DBStorePackageAssetView extends DBStoreItemAsset {

    public static final ElvavoTable table3 = ElvavoTable.StorePackageAssetView;
    public static final String tableName3 = table3.getTableName();

    @Override
    public M800Table getTable() {
        return hasListeners();
    }

    @Override
    public ElvavoTable hasListeners() {
        return table3;
    }

    protected static void createIndexes(SQLiteDatabase db) {
        final String sql = "CREATE VIEW IF NOT EXISTS " + tableName3 + " AS " +
                "SELECT " +
                " * " +
                " FROM " + DBStoreItemAsset.tableName + " A1 LEFT JOIN " +
                DBStorePackageAssetRelationship.tableName + " A2 " +
                "USING (assetId,categoryId) ";
        try {
            db.execSQL(sql);

        } catch (Exception e) {
            Log.error("Error on create DBStorePackageAssetView", e);
        }
    }

    protected static void dropView(SQLiteDatabase db) {
        final String sql = "DROP VIEW IF EXISTS " + tableName3;

        try {
            db.execSQL(sql);

        } catch (Exception e) {
            Log.error("Error on drop DBStorePackageAssetView", e);
        }
    }

    /**
     * CREATE VIEW IF NOT EXISTS keeps an existing definition, so the view is dropped first for a
     * changed definition to take effect.
     */
    public static void recreateView(SQLiteDatabase db) {
        dropView(db);
        createIndexes(db);
    }
}
