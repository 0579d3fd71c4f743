/*
 * Maps a link row that ties two row ids together under a numeric relationship code; createTable
 * builds the table and then an index on each of its three data columns.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;

/**
 * A class implemented dealing with database table.
 */
public class DBRelationship extends ManagedObject {
    public static final ElvavoTable table = ElvavoTable.Relationship;

    public enum RelationshipType {
        INVALID, CHATROOM_CHATPARTICIPANT
    }

    /**
     * Reads table, so it must stay declared after that field, because static fields initialise in
     * textual order.
     */
    private static final String tableName = table.getTableName();

    protected DBRelationship() {
    }

    protected static void createTable(SQLiteDatabase db) {
        // The UNIQUE clause rejects a second row with the same relationship and both row ids.
        // Without IF NOT EXISTS the statement fails if the table already exists; that failure is
        // logged, and createIndexes is then skipped because it shares the try block.
        final String sqlStatement =
                "CREATE TABLE "
                        + tableName
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "relastionship INTEGER,rowId1 INTEGER,rowId2 INTEGER,"
                        + "UNIQUE("
                        + "relastionship"
                        + ","
                        + "rowId1"
                        + ","
                        + "rowId2" + "));";
        try {
            db.execSQL(sqlStatement);
            createIndexes(db);
        } catch (Exception e) {
            Log.error("Error on create DBRelationship", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.createIndexSql(tableName, "relastionship"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "rowId1"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "rowId2"));
    }

    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }

    public ElvavoTable getElvavoTable() {
        return DBRelationship.table;
    }
}
