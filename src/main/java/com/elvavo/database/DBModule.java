/*
 * Keeps one version number per named module in the Module table. createTable makes the table if
 * needed, getVersion reads a module's version, and insertVersion writes one.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBModule {
    
    void createTable(SQLiteDatabase db) {
        // ON CONFLICT REPLACE on the unique name makes an insert for an existing name replace its
        // row, so insertVersion both adds and updates.
        String sql =
            "CREATE TABLE IF NOT EXISTS Module (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "name TEXT NOT NULL," +
            "version TEXT," +
            "UNIQUE (name) ON CONFLICT REPLACE);";

        db.execSQL(sql);
    }

    int getVersion(SQLiteDatabase db, String moduleName) {
        int version = 0;

        String where = "name=?";

        String[] columns = new String[] {"version"};
        String[] args = new String[] {moduleName};

        Cursor cursor = db.query("Module", columns, where, args, null, null, null);

        // A module with no row yields 0. The TEXT version column is read with getInt.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            version = cursor.getInt(0);
        }

        cursor.close();

        return version;
    }

    int insertVersion(SQLiteDatabase db, String moduleName, int version) {
        ContentValues cv = new ContentValues();

        cv.put("name", moduleName);
        cv.put("version", version);

        db.insert("Module", null, cv);

        return version;
    }
}
