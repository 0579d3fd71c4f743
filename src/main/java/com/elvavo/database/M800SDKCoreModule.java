/*
 * Core module "com.m800.sdk", which the manager places first; it hands creation and upgrades to
 * ElvavoDBHelper and passes it only the old version.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

public class M800SDKCoreModule implements M800DBModule {

    private final ElvavoDBHelper dbHelper = new ElvavoDBHelper();

    @Override
    public void onCreate(SQLiteDatabase db) {
        dbHelper.createAllTables(db);
    }

    @Override
    public boolean onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        return dbHelper.upgradeSchema(db, oldVersion);
    }

    @Override
    public String getName() {
        return "com.m800.sdk";
    }

    @Override
    public int getVersion() {
        return 141;
    }
}
