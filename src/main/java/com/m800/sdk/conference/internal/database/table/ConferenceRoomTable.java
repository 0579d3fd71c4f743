/*
 * Defines the ConferenceRoom table, which holds one version number per chat room, and builds
 * DBConferenceRoom objects for its rows.
 */
package com.m800.sdk.conference.internal.database.table;

import android.database.sqlite.SQLiteDatabase;

import com.m800.sdk.conference.internal.database.managedobject.DBConferenceRoom;
import com.elvavo.database.AbstractM800Table;
import com.elvavo.database.ManagedObject;

public class ConferenceRoomTable extends AbstractM800Table {
    public static final String TABLE_NAME = "ConferenceRoom";

    public ConferenceRoomTable() {
        super(TABLE_NAME);
    }

    public void createTable(SQLiteDatabase db) {
        // UNIQUE (roomId) ON CONFLICT REPLACE keeps a single row per room, with a new insert
        // replacing the old one. The rows cascade away when their ChatRoom is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DBConferenceRoom.COLUMN_VERSION + " INTEGER NOT NULL,"
                + DBConferenceRoom.COLUMN_ROOM_ID
                + " TEXT NOT NULL REFERENCES ChatRoom(roomId) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED,"
                + "UNIQUE (" + DBConferenceRoom.COLUMN_ROOM_ID + ") ON CONFLICT REPLACE)");
    }

    @Override
    protected ManagedObject createObject() {
        return new DBConferenceRoom(this);
    }
}
