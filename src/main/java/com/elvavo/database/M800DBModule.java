package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Pluggable set of tables with its own version. M800DBModuleManager stores the version under
 * getName() and calls onCreate or onUpgrade when the stored version is lower than getVersion().
 */
public interface M800DBModule {

    /**
     * This callback will be called when the database is created. All tables supported by this module will be created in this callback.
     */
    void onCreate(SQLiteDatabase db);

    /**
     * This callback will be called when the database is in upgrade mode. If the module cannot handle the upgrade callback, return false;
     * the database module manager then reports the upgrade as failed.
     * @return true if successfully handled the upgrade callback, otherwise return false.
     */
    boolean onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion);

    /**
     * Name of the module, this is also the key under which its version is stored.
     */
    String getName();

    /**
     * Version of the Module. Once raised, upgrade callback will be triggered for the module.
     * @return The int version of the module
     */
    int getVersion();
}
