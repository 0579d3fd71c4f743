/*
 * Read-only row of the participant channel view, adding the jid and participant row id that the
 * view joins in.
 */
package com.m800.sdk.conference.internal.database.managedobject;

import com.m800.sdk.conference.internal.database.table.ParticipantConferenceChannelViewTable;

public class DBParticipantConferenceChannelView extends DBConferenceChannel {
    public DBParticipantConferenceChannelView(ParticipantConferenceChannelViewTable table) {
        super(table);
    }

    public String getJid() {
        return getValue("jid");
    }

    public long getParticipantId() {
        return getLongValue("participantId");
    }
}
