/*
 * Plugs the conference tables into the database layer as a module with a fixed name and version 1.
 * It holds the same table objects the provider shares with the database managers, and on creation
 * it builds three tables and one view from them.
 */
package com.m800.sdk.conference.internal;

import android.database.sqlite.SQLiteDatabase;

import com.m800.sdk.conference.internal.database.table.ChatRoomConferenceChannelTable;
import com.m800.sdk.conference.internal.database.table.ConferenceRoomTable;
import com.m800.sdk.conference.internal.database.table.ParticipantConferenceChannelTable;
import com.m800.sdk.conference.internal.database.table.ParticipantConferenceChannelViewTable;
import com.elvavo.Log;
import com.elvavo.database.M800DBModule;

public class M800ConferenceModule implements M800DBModule {

    private static final String TAG = M800ConferenceModule.class.getSimpleName();

    private ChatRoomConferenceChannelTable chatRoomChannelTable;
    private ParticipantConferenceChannelTable participantChannelTable;
    private ParticipantConferenceChannelViewTable participantChannelViewTable;
    private ConferenceRoomTable conferenceRoomTable;

    public M800ConferenceModule(
            ChatRoomConferenceChannelTable chatRoomChannelTable,
            ParticipantConferenceChannelTable participantChannelTable,
            ParticipantConferenceChannelViewTable participantChannelViewTable,
            ConferenceRoomTable conferenceRoomTable
    ) {
        this.chatRoomChannelTable = chatRoomChannelTable;
        this.participantChannelTable = participantChannelTable;
        this.participantChannelViewTable = participantChannelViewTable;
        this.conferenceRoomTable = conferenceRoomTable;
    }

    @Override
    public String getName() {
        return "com.m800.sdk.conference";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the chat-room and participant channel tables, then the participant channel view,
        // then the conference room table, each through its own table object.
        Log.debug(TAG, "Create table for conference");
        chatRoomChannelTable.createTable(db);
        participantChannelTable.createTable(db);
        participantChannelViewTable.createView(db);
        conferenceRoomTable.createTable(db);
    }

    @Override
    public boolean onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs the old and new versions; it makes no schema change and returns false.
        Log.debug(TAG, "upgrade table for conference, from:" + oldVersion + " to:" + newVersion);
        return false;
    }
}
