/*
 * Row object for add-friend requests: a jid, a creation date, a direction code and a note.
 * createTable defines the table and a composite index on jid and direction. Table and index
 * failures are logged, not thrown. The setters store a date as epoch milliseconds and a direction
 * as its code, and store null for either when given null.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;
import com.elvavo.connect.ElvavoRoster;

import java.util.Date;

public class DBAddFriendRequest extends ManagedObject {
    public static final ElvavoTable TABLE = ElvavoTable.AddFriendRequest;
    /**
     * The enum constant's name() is used as the table name in the DDL below.
     */
    public static final String TABLE_NAME = TABLE.name();

    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }

    public ElvavoTable getElvavoTable() {
        return TABLE;
    }

    protected static void createTable(SQLiteDatabase db) {
        // Under ON CONFLICT REPLACE, a second insert with the same jid and direction deletes the
        // older row and keeps the newer one.
        String sql = "CREATE TABLE " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "jid VARCHAR,"
                + "creationDate INTEGER,"
                + "direction INTEGER,"
                + "note VARCHAR,"
                + "UNIQUE (jid,direction) ON CONFLICT REPLACE"
                + ");";

        // If creating the table throws, createIndexes never runs and the error is only logged.
        try {
            db.execSQL(sql);
            createIndexes(db);
        } catch (Exception e) {
            Log.error("Error creating DBAdditional Identity", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        try {
            // The index covers the same two columns as the unique constraint.
            db.execSQL(ElvavoDB.createCompositeIndexSql(TABLE_NAME, "jid", "direction"));

        } catch (Exception e) {
            Log.error("Error on drop index DBAdditionalIdentity", e);
        }
    }

    public void setJid(String jid) {
        setValue("jid", jid);
    }

    public void setCreationDate(Date creationDate) {
        // A null date stores null. Otherwise the stored value is the milliseconds since the epoch
        // from getTime().
        if (creationDate == null) {
            setValue("creationDate", null);
        } else {
            setValue("creationDate", creationDate.getTime());
        }
    }

    public void setDirection(ElvavoRoster.AddFriendRequestDirection direction) {
        // A null direction stores null. Otherwise the enum's getCode() value goes in the INTEGER
        // column.
        if (direction == null) {
            setValue("direction", null);
        } else {
            setValue("direction", direction.getCode());
        }
    }

    public void setNote(String note) {
        setValue("note", note);
    }
}
