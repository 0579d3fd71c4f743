/*
 * Defines the room-level channel table and builds a DBChatRoomConferenceChannel for each of its
 * rows.
 */
package com.m800.sdk.conference.internal.database.table;

import android.database.sqlite.SQLiteDatabase;

import com.m800.sdk.conference.internal.database.managedobject.DBChatRoomConferenceChannel;
import com.elvavo.database.ManagedObject;

public class ChatRoomConferenceChannelTable extends AbstractConferenceChannelTable {
    public static final String TABLE_NAME = "ChatRoomConferenceChannel";

    public ChatRoomConferenceChannelTable() {
        super(TABLE_NAME);
    }

    @Override
    protected ManagedObject createObject() {
        return new DBChatRoomConferenceChannel(this);
    }

    public void createTable(SQLiteDatabase db) {
        // Keeps one row per media type per room, because a second insert of the same type replaces
        // the first. Rows are removed with their ChatRoom, and the deferred check lets a
        // transaction write them before the room row exists. The statement has no IF NOT EXISTS,
        // so it must only run when the table is absent.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DBChatRoomConferenceChannel.COLUMN_MEDIA_TYPE + " INTEGER NOT NULL,"
                + DBChatRoomConferenceChannel.COLUMN_DIRECTION + " INTEGER NOT NULL,"
                + DBChatRoomConferenceChannel.COLUMN_ROOM_ID
                + " TEXT NOT NULL REFERENCES ChatRoom(roomId) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED,"
                + "UNIQUE (" + DBChatRoomConferenceChannel.COLUMN_MEDIA_TYPE + ", " + DBChatRoomConferenceChannel.COLUMN_ROOM_ID + ") ON CONFLICT REPLACE)");
    }
}
