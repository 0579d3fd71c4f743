package com.m800.sdk.call.internal.database;

import android.content.Context;

import com.m800.sdk.call.internal.database.model.DaoMaster;

import org.greenrobot.greendao.database.Database;

/**
 * Open helper for the call database.
 */
public class CallDatabaseHelper extends DaoMaster.DevOpenHelper {

    public CallDatabaseHelper(Context context) {
        // Changing the file name opens a new, empty database and leaves stored calls in the old
        // file.
        super(context, "m800sdk_call.db");
    }

    /**
     * Overriding stops DevOpenHelper from dropping and recreating all tables, so stored data
     * survives a schema version increase.
     */
    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // Left empty: no schema changes are applied on upgrade
    }
}
