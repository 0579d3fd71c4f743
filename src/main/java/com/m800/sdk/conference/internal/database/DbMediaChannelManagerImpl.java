/*
 * Stores conference media channels in the local database at two levels: per chat room and per
 * participant of a room. A write replaces a whole set. A cleaner first reads the stored channels
 * through this class's own read methods and deletes the media types missing from the new list. The
 * new channels are then registered on a fresh ManagedObjectContext and saved. Room reads go
 * through the channel table, while participant reads use the view that joins channel rows to
 * participant rows. Every public method takes one shared lock, so calls on one instance run one at
 * a time.
 */
package com.m800.sdk.conference.internal.database;

import com.m800.sdk.conference.internal.database.managedobject.DBChatRoomConferenceChannel;
import com.m800.sdk.conference.internal.database.managedobject.DBParticipantConferenceChannel;
import com.m800.sdk.conference.internal.database.managedobject.DBParticipantConferenceChannelView;
import com.m800.sdk.conference.internal.database.table.ChatRoomConferenceChannelTable;
import com.m800.sdk.conference.internal.database.table.ParticipantConferenceChannelTable;
import com.m800.sdk.conference.internal.database.table.ParticipantConferenceChannelViewTable;
import com.m800.sdk.conference.internal.factory.ManagedObjectContextFactory;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaType;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.ElvavoDB;
import com.elvavo.database.ManagedObjectContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbMediaChannelManagerImpl implements DbMediaChannelManager {
    /**
     * Single monitor shared by every read, write and delete of this instance, including those
     * reached through the cleaners.
     */
    private final Object lock = new Object();

    private ManagedObjectContextFactory contextFactory;
    private ChatRoomConferenceChannelTable chatRoomChannelTable;
    private ParticipantConferenceChannelTable participantChannelTable;
    private ParticipantConferenceChannelViewTable participantChannelViewTable;

    public DbMediaChannelManagerImpl(ChatRoomConferenceChannelTable chatRoomChannelTable,
                                     ParticipantConferenceChannelViewTable participantChannelViewTable,
                                     ParticipantConferenceChannelTable participantChannelTable,
                                     ManagedObjectContextFactory managedObjectContextFactory) {
        this.contextFactory = managedObjectContextFactory;
        this.chatRoomChannelTable = chatRoomChannelTable;
        this.participantChannelTable = participantChannelTable;
        this.participantChannelViewTable = participantChannelViewTable;
    }

    @Override
    public void saveChannels(String roomId, List<DomainConferenceMediaChannel> channels) {
        synchronized (lock) {
            ManagedObjectContext context = contextFactory.createManagedObjectContext();
            // Stale types are removed before the new rows are registered. A kept type is written
            // again, and the table's UNIQUE (mediaType, roomId) ON CONFLICT REPLACE constraint
            // makes the new row replace the old one. Example: stored audio and video with a new
            // list of just audio deletes the video row and rewrites audio with its new direction.
            ChannelsCleaner cleaner = new GroupChannelsCleaner(roomId, channels);
            cleaner.cleanStaleChannels();

            for (DomainConferenceMediaChannel channel : channels) {
                DBChatRoomConferenceChannel dbChannel = new DBChatRoomConferenceChannel(chatRoomChannelTable);
                dbChannel.setChannel(channel);
                dbChannel.setRoomId(roomId);
                context.register(dbChannel);
            }
            context.save();
        }
    }

    @Override
    public void replaceParticipantChannels(String roomId, String participantId, List<DomainConferenceMediaChannel> channels)
            throws ConferenceDbException {
        synchronized (lock) {
            ManagedObjectContext context = contextFactory.createManagedObjectContext();
            // Resolves the jid to this room's ChatParticipant row, because the channel table
            // references the participant's row id, not the jid.
            List<DBChatParticipant> participants = context.query(DBChatParticipant.table, "jid=? AND roomId=?",
                    new String[]{participantId, roomId});

            // With no matching participant there is no row for the channels to point to, so
            // nothing is deleted or written.
            if (participants.size() <= 0) {
                throw new ConferenceDbException("participant not found!");
            }
            // If several rows match, the first one returned is used for both the row id and the
            // jid.
            long pId = participants.get(0).getId();
            String pJid = participants.get(0).getJid();

            ParticipantChannelsCleaner cleaner = new ParticipantChannelsCleaner(roomId, pJid, channels);
            // Must be set before cleanStaleChannels, because the cleaner's delete filters on this
            // row id; if left unset it stays 0.
            cleaner.participantRowId = pId;
            cleaner.cleanStaleChannels();

            for (DomainConferenceMediaChannel channel : channels) {
                DBParticipantConferenceChannel dbChannel = new DBParticipantConferenceChannel(participantChannelTable);
                dbChannel.setChannel(channel);
                dbChannel.setParticipantId(pId);
                context.register(dbChannel);
            }
            context.save();
        }
    }

    @Override
    public List<DomainConferenceMediaChannel> getChannels(String roomId) {
        synchronized (lock) {
            ManagedObjectContext context = contextFactory.createManagedObjectContext();

            // Each row is converted by getChannel, which returns null when the type or direction
            // cannot be mapped, so the list may hold null entries.
            List<DBChatRoomConferenceChannel> dbChannels = context.query(chatRoomChannelTable,
                    DBChatRoomConferenceChannel.COLUMN_ROOM_ID + "=?", new String[]{roomId});

            List<DomainConferenceMediaChannel> list = new ArrayList<>();
            for (DBChatRoomConferenceChannel chatRoomChannel : dbChannels) {
                list.add(chatRoomChannel.getChannel());
            }
            return list;
        }
    }

    @Override
    public List<DomainConferenceMediaChannel> getParticipantChannels(String roomId, String jid) {
        synchronized (lock) {
            ManagedObjectContext context = contextFactory.createManagedObjectContext();
            // The view carries jid and roomId from the participant row, so a single query filters
            // by both without a separate participant lookup.
            List<DBParticipantConferenceChannelView> dbChannelsView = context.query(participantChannelViewTable,
                    "jid=? AND roomId=?",
                    new String[]{jid, roomId});

            List<DomainConferenceMediaChannel> list = new ArrayList<>();
            for (DBParticipantConferenceChannelView channelView : dbChannelsView) {
                list.add(channelView.getChannel());
            }
            return list;
        }
    }

    @Override
    public Map<String, List<DomainConferenceMediaChannel>> getChannelMap(String roomId) {
        synchronized (lock) {
            ManagedObjectContext context = contextFactory.createManagedObjectContext();
            // Channel rows without a joined participant have a null roomId in the view, so this
            // filter drops them.
            List<DBParticipantConferenceChannelView> dbChannelsView = context.query(participantChannelViewTable,
                    "roomId=?", new String[]{roomId});

            // Groups by jid in query order. Example: rows (a, audio), (a, video), (b, audio) give
            // {a: [audio, video], b: [audio]}; a room with no rows gives an empty map.
            Map<String, List<DomainConferenceMediaChannel>> channelMap = new HashMap<>();
            for (DBParticipantConferenceChannelView channelView : dbChannelsView) {
                String jid = channelView.getJid();
                if (channelMap.get(jid) == null) {
                    channelMap.put(jid, new ArrayList<DomainConferenceMediaChannel>());
                }
                channelMap.get(jid).add(channelView.getChannel());
            }
            return channelMap;
        }
    }

    @Override
    public void deleteChannels(String roomId) {
        synchronized (lock) {
            // Removes every room-level channel of the room in one statement, directly on the
            // database rather than through a context; participant channels are left as they are.
            ElvavoDB.getDatabase().delete(chatRoomChannelTable.getTableName(), DBChatRoomConferenceChannel.COLUMN_ROOM_ID
                    + "=?", new String[]{roomId});
        }
    }

    /**
     * For each view row, deletes all channel rows of that row's participant. A participant with
     * several channels is cleared on its first row, and later deletes for it match nothing.
     * Returns whether any rows were passed in, not how many rows were deleted.
     */
    private boolean deleteParticipantChannels(List<DBParticipantConferenceChannelView> dbParticipantChannelsView) {
        synchronized (lock) {
            if (dbParticipantChannelsView.size() > 0) {
                for (DBParticipantConferenceChannelView channelView : dbParticipantChannelsView) {
                    ElvavoDB.getDatabase().delete(participantChannelTable.getTableName(), DBParticipantConferenceChannel.COLUMN_PARTICIPANT_ID
                            + "=?", new String[]{String.valueOf(channelView.getParticipantId())});
                }
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean deleteParticipantChannels(String roomId) {
        synchronized (lock) {
            ManagedObjectContext context = contextFactory.createManagedObjectContext();
            // The room is found through the view because the participant channel table itself has
            // no roomId column.
            List<DBParticipantConferenceChannelView> channels = context.query(participantChannelViewTable, "roomId=?",
                    new String[]{roomId});
            return deleteParticipantChannels(channels);
        }
    }

    /**
     * The cleaners call back into getChannels and getParticipantChannels while the lock is already
     * held. This works because Java monitors are reentrant.
     */
    private abstract class ChannelsCleaner {
        /**
         * Scope of the clean-up and the set that survives it; both are fixed at construction.
         */
        String roomId;
        List<DomainConferenceMediaChannel> newChannels;

        public ChannelsCleaner(String roomId, List<DomainConferenceMediaChannel> channels) {
            this.roomId = roomId;
            newChannels = channels;
        }

        /**
         * Compares by media type only, so a stored channel whose type appears anywhere in
         * newChannels is kept even if its direction changed. Example: stored audio and video with
         * new [audio] gives one delete, for video. An empty newChannels deletes every stored type.
         */
        void cleanStaleChannels() {
            List<DomainConferenceMediaChannel> staleChannels = getExistingChannels();

            for (DomainConferenceMediaChannel staleChannel : staleChannels) {
                boolean contains = false;

                for (DomainConferenceMediaChannel newChannel : newChannels) {
                    if (newChannel.getType() == staleChannel.getType()) {
                        contains = true; // this channel is still here
                    }
                }

                if (!contains) {
                    deleteChannels(staleChannel.getType());
                }
            }
        }

        /**
         * Subclasses supply the stored set and the per-type delete, both limited to the scope
         * given to the constructor.
         */
        abstract List<DomainConferenceMediaChannel> getExistingChannels();
        abstract void deleteChannels(DomainConferenceMediaType type);
    }

    /**
     * Room-level cleaner: it reads through getChannels and deletes by roomId plus media type
     * index.
     */
    private class GroupChannelsCleaner extends ChannelsCleaner{
        public GroupChannelsCleaner(String roomId, List<DomainConferenceMediaChannel> channels) {
            super(roomId, channels);
        }

        @Override
        List<DomainConferenceMediaChannel> getExistingChannels() {
            return getChannels(roomId);
        }

        @Override
        void deleteChannels(DomainConferenceMediaType type) {
            // The media type is stored as its DBConferenceMediaType index, so the filter passes
            // that index as a string.
            ElvavoDB.getDatabase().delete(chatRoomChannelTable.getTableName(), DBChatRoomConferenceChannel.COLUMN_ROOM_ID +
                    "=? AND " + DBChatRoomConferenceChannel.COLUMN_MEDIA_TYPE + "=?", new String[]{roomId,
                    String.valueOf(DBConferenceMediaType.toIndex(type))});
        }
    }

    /**
     * Participant-level cleaner: it reads by room and jid through the view, but deletes by the
     * participant row id.
     */
    private class ParticipantChannelsCleaner extends ChannelsCleaner{
        private String participantId;
        /**
         * Filled in by replaceParticipantChannels after construction, not by the constructor.
         */
        private long participantRowId;

        public ParticipantChannelsCleaner(String roomId, String jid, List<DomainConferenceMediaChannel> channels) {
            super(roomId, channels);
            participantId = jid;
        }

        @Override
        List<DomainConferenceMediaChannel> getExistingChannels() {
            return getParticipantChannels(roomId, participantId);
        }

        @Override
        void deleteChannels(DomainConferenceMediaType type) {
            // The table has no roomId column; the participant row id belongs to one room.
            ElvavoDB.getDatabase().delete(participantChannelTable.getTableName(),
                    DBParticipantConferenceChannel.COLUMN_MEDIA_TYPE + "=? AND " + DBParticipantConferenceChannel.COLUMN_PARTICIPANT_ID
                    + "=?", new String[]{String.valueOf(DBConferenceMediaType.toIndex(type)), String.valueOf(participantRowId)});
        }
    }
}
