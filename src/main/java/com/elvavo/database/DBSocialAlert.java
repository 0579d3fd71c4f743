/*
 * Maps a name/value parameter row; createTable builds the table and an index on each column,
 * logging rather than throwing on failure.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

/**
 * A class implemented dealing with database table.
 */
public class DBSocialAlert extends ManagedObject {
    public static final ElvavoTable table = ElvavoTable.SocialAlert;
    public static final String tableName = table.getTableName();

    protected DBSocialAlert() {
    }

    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }

    public ElvavoTable getElvavoTable() {
        return table;
    }

    public void setParamName(String paramName) {
        setValue("paramName", paramName);
    }

    public void setParamValue(String paramValue) {
        setValue("paramValue", paramValue);
    }

    protected static void createTable(SQLiteDatabase db) {
        // Both columns are NOT NULL, so setParamName and setParamValue must both be called before
        // an insert. IF NOT EXISTS lets repeated calls pass; if the statement still fails,
        // createIndexes is skipped because it shares the try block.
        final String sqlStatement =
                "CREATE TABLE IF NOT EXISTS " + tableName
                        + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "paramName VARCHAR NOT NULL,"
                        + "paramValue VARCHAR NOT NULL);";

        try {
            db.execSQL(sqlStatement);
            createIndexes(db);
        } catch (Exception e) {
            Log.error("Error on create DBSocialAlert", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.createIndexSql(tableName, "paramName"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "paramValue"));
    }
}
