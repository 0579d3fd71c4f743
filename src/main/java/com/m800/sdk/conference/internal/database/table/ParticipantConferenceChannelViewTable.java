/*
 * Defines a read-only view that attaches each participant channel row to its participant's jid and
 * roomId, so callers can filter channels by room and jid. It builds
 * DBParticipantConferenceChannelView objects for the view's rows.
 */
package com.m800.sdk.conference.internal.database.table;

import android.database.sqlite.SQLiteDatabase;

import com.m800.sdk.conference.internal.database.managedobject.DBParticipantConferenceChannel;
import com.m800.sdk.conference.internal.database.managedobject.DBParticipantConferenceChannelView;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.ManagedObject;

public class ParticipantConferenceChannelViewTable extends AbstractConferenceChannelTable {
    public static final String TABLE_NAME = "ParticipantConferenceChannelView";

    public ParticipantConferenceChannelViewTable() {
        super(TABLE_NAME);
    }

    @Override
    protected ManagedObject createObject() {
        return new DBParticipantConferenceChannelView(this);
    }

    public void createView(SQLiteDatabase db) {
        // The participant table name comes from DBChatParticipant, so the join follows that
        // table's name.
        String participantTable = DBChatParticipant.table.getTableName();

        // The view's _id is the channel row's id. The LEFT JOIN keeps channel rows that have no
        // matching participant, with null jid and roomId, so filters on those columns skip them.
        db.execSQL("CREATE VIEW IF NOT EXISTS " + TABLE_NAME + " AS "
                + "SELECT " + ParticipantConferenceChannelTable.TABLE_NAME + "." + DBParticipantConferenceChannel.COLUMN_MEDIA_TYPE + ","
                + ParticipantConferenceChannelTable.TABLE_NAME + "." + DBParticipantConferenceChannel.COLUMN_DIRECTION + ","
                + ParticipantConferenceChannelTable.TABLE_NAME + "." + DBParticipantConferenceChannel.COLUMN_PARTICIPANT_ID + ","
                + ParticipantConferenceChannelTable.TABLE_NAME + "._id,"
                + participantTable + ".jid,"
                + participantTable + ".roomId" +
                " FROM " + ParticipantConferenceChannelTable.TABLE_NAME + " LEFT JOIN " + participantTable + " ON " + DBParticipantConferenceChannel.COLUMN_PARTICIPANT_ID
                + " = " + participantTable + "._id");
    }
}
