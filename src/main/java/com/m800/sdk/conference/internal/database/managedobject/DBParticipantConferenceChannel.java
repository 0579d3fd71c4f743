/*
 * Participant-level channel row whose participantId column holds the ChatParticipant row id as a
 * long, not the jid.
 */
package com.m800.sdk.conference.internal.database.managedobject;

import com.m800.sdk.conference.internal.database.table.ParticipantConferenceChannelTable;
import com.elvavo.database.M800Table;

public class DBParticipantConferenceChannel extends DBConferenceChannel {
    public static final String COLUMN_PARTICIPANT_ID = "participantId";

    public M800Table table;

    public DBParticipantConferenceChannel(ParticipantConferenceChannelTable table) {
        super(table);
        this.table = table;
    }

    @Override
    public M800Table getTable() {
        return table;
    }

    /**
     * Binds the row to one participant row; deleting that participant cascades to this row.
     */
    public void setParticipantId(long participantId) {
        setValue(COLUMN_PARTICIPANT_ID, participantId);
    }
}
