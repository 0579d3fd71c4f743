/*
 * Row of the conference room table, holding a roomId and an integer version. The table's unique
 * constraint keeps at most one row per room, so saving a room again replaces its earlier version.
 */
package com.m800.sdk.conference.internal.database.managedobject;

import com.m800.sdk.conference.internal.database.table.ConferenceRoomTable;
import com.elvavo.database.M800Table;
import com.elvavo.database.ManagedObject;

public class DBConferenceRoom extends ManagedObject {

    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_ROOM_ID = "roomId";

    private ConferenceRoomTable table;

    public DBConferenceRoom(ConferenceRoomTable table) {
        this.table = table;
    }

    @Override
    public M800Table getTable() {
        return table;
    }

    public void setVersion(int version) {
        setValue(COLUMN_VERSION, version);
    }

    public void setRoomId(String roomId) {
        setValue(COLUMN_ROOM_ID, roomId);
    }

    /**
     * Reads the version column back as an int.
     */
    public int getVersion() {
        return getInteger(COLUMN_VERSION);
    }
}
