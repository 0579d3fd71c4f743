/*
 * Room-level channel row that adds a roomId column to the shared type and direction columns and
 * reports its own table.
 */
package com.m800.sdk.conference.internal.database.managedobject;

import com.m800.sdk.conference.internal.database.table.ChatRoomConferenceChannelTable;
import com.elvavo.database.M800Table;

public class DBChatRoomConferenceChannel extends DBConferenceChannel {
    public static final String COLUMN_ROOM_ID = "roomId";
    public M800Table table;

    public DBChatRoomConferenceChannel(ChatRoomConferenceChannelTable channelTable) {
        super(channelTable);
        table = channelTable;
    }

    @Override
    public M800Table getTable() {
        return table;
    }

    /**
     * Binds the row to a room; deleting that ChatRoom cascades to the row.
     */
    public void setRoomId(String roomId) {
        setValue(COLUMN_ROOM_ID, roomId);
    }
}
