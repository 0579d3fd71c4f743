/*
 * Defines the participant-level channel table and builds a DBParticipantConferenceChannel for each
 * of its rows.
 */
package com.m800.sdk.conference.internal.database.table;

import android.database.sqlite.SQLiteDatabase;

import com.m800.sdk.conference.internal.database.managedobject.DBParticipantConferenceChannel;
import com.elvavo.database.ManagedObject;

public class ParticipantConferenceChannelTable extends AbstractConferenceChannelTable {
    public static final String TABLE_NAME = "ParticipantConferenceChannel";

    public ParticipantConferenceChannelTable() {
        super(TABLE_NAME);
    }

    @Override
    protected ManagedObject createObject() {
        return new DBParticipantConferenceChannel(this);
    }

    public void createTable(SQLiteDatabase db) {
        // Keeps one row per media type per participant row, with a repeated type replacing the
        // earlier row. participantId references ChatParticipant(_id), so removing a participant
        // removes its channels; the check is deferred to the end of the transaction.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DBParticipantConferenceChannel.COLUMN_MEDIA_TYPE + " INTEGER NOT NULL,"
                + DBParticipantConferenceChannel.COLUMN_DIRECTION + " INTEGER NOT NULL,"
                + DBParticipantConferenceChannel.COLUMN_PARTICIPANT_ID
                + " TEXT NOT NULL REFERENCES ChatParticipant(_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED,"
                + "UNIQUE (" + DBParticipantConferenceChannel.COLUMN_MEDIA_TYPE + ", " + DBParticipantConferenceChannel.COLUMN_PARTICIPANT_ID + ") ON CONFLICT REPLACE)");
    }
}
