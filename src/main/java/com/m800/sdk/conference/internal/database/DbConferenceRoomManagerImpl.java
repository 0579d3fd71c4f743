/*
 * Persists conference rooms with their version in the conference room table. createRoom and
 * getRoomVersion each open a new managed object context, while deleteRoom removes rows by roomId
 * directly through the shared database. getRoomVersion returns the version of the first matching
 * row, or -1 when no row has that id, so -1 means no stored room.
 */
package com.m800.sdk.conference.internal.database;

import com.m800.sdk.conference.internal.database.managedobject.DBConferenceRoom;
import com.m800.sdk.conference.internal.database.table.ConferenceRoomTable;
import com.m800.sdk.conference.internal.factory.ManagedObjectContextFactory;
import com.elvavo.database.ElvavoDB;
import com.elvavo.database.ManagedObjectContext;

import java.util.List;

public class DbConferenceRoomManagerImpl implements DbConferenceRoomManager {
    private ManagedObjectContextFactory contextFactory;
    private ConferenceRoomTable roomTable;

    public DbConferenceRoomManagerImpl(ConferenceRoomTable conferenceRoomTable, ManagedObjectContextFactory contextFactory) {
        this.contextFactory = contextFactory;
        this.roomTable = conferenceRoomTable;
    }

    @Override
    public void createRoom(String roomId, int version) {
        final ManagedObjectContext context = contextFactory.createManagedObjectContext();
        final DBConferenceRoom conferenceRoom = new DBConferenceRoom(roomTable);
        conferenceRoom.setRoomId(roomId);
        conferenceRoom.setVersion(version);

        context.register(conferenceRoom);
        context.save();
    }

    @Override
    public void deleteRoom(String roomId) {
        // Deletes every row with that roomId in one call, without going through a managed object
        // context.
        ElvavoDB.getDatabase().delete(roomTable.getTableName(), "roomId=?", new String[]{roomId});
    }

    @Override
    public int getRoomVersion(String roomId) {
        final ManagedObjectContext context = contextFactory.createManagedObjectContext();

        List<?> rooms = context.query(roomTable, "roomId=?", new String[]{roomId});
        if (rooms.size() > 0) {
            return ((DBConferenceRoom) rooms.get(0)).getVersion();
        }
        return -1;
    }
}
