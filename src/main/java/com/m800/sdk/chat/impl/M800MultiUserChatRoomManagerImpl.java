/*
 * Answers group room and participant queries by running a fresh database query on every call and
 * wrapping each record in an SDK object, and sends room invitations through the chat room factory.
 * One shared instance, made lazily by getInstance, registers an inner RoomChangeListener once at
 * construction. Each database event that listener receives goes to the listeners whose registered
 * room id equals the event's room id. Listeners live in a single map keyed by listener, so each
 * listener follows exactly one room at a time.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoom;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomListener;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.common.M800ManagementImpl;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.muc.ElvavoMUC;
import com.elvavo.chat.room.DBChatRoomListener;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.object.IChatRoomListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.type.ElvavoError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads group rooms and their participants from the local database, and passes room changes from
 * DBChatRoomListener on to the listeners registered for that room.
 */
public class M800MultiUserChatRoomManagerImpl implements IM800MultiUserChatRoomManager {

    private static final String TAG = M800MultiUserChatRoomManagerImpl.class.getSimpleName();
    /**
     * Attribute group under which room properties are stored; toChatRoom loads the map for one
     * room by this name and that room's id.
     */
    private static final String ROOM_PROPERTY = "room_property";

    /**
     * Created on first use inside the synchronized getInstance, so only one instance ever
     * registers with DBChatRoomListener.
     */
    private static M800MultiUserChatRoomManagerImpl instance;

    private final M800ChatRoomUtils chatRoomUtils = new M800ChatRoomUtils();
    /**
     * Maps each listener to the single room id it follows, so adding the same listener for a
     * second room replaces the first entry. Because it is a ConcurrentHashMap, a null listener or
     * room id throws NullPointerException, and the map can be read while other threads add or
     * remove entries.
     */
    private final Map<IM800MultiUserChatRoomListener, String> roomListeners = new ConcurrentHashMap<>();
    private final RoomChangeListener roomChangeListener = new RoomChangeListener();

    private M800MultiUserChatRoomManagerImpl() {
        // This registration is made once for the life of the singleton and nothing in this class
        // undoes it.
        DBChatRoomListener.getInstance().addListener(null, roomChangeListener);
    }

    public static synchronized M800MultiUserChatRoomManagerImpl getInstance() {
        if (instance == null) {
            instance = new M800MultiUserChatRoomManagerImpl();
        }
        return instance;
    }

    @Override
    public IM800MultiUserChatRoom getChatRoom(String roomId) {
        // A room that exists but is not of GROUP type is treated as missing, so a one-to-one room
        // id yields null.
        DBChatRoom chatRoom = ManagedObjectFactory.ChatRoom.findChatRoom(roomId, false, new ManagedObjectContext());
        if (chatRoom == null || chatRoom.getType() != ElvavoChatType.GROUP) {
            return null;
        }
        return toChatRoom(chatRoom);
    }

    @Override
    public List<IM800MultiUserChatRoom> getChatRooms() {
        List<IM800MultiUserChatRoom> rooms = new ArrayList<>();
        // Each group room triggers a further attribute lookup in toChatRoom, so cost grows with
        // the number of group rooms.
        for (DBChatRoom chatRoom : chatRoomUtils.getChatRooms(ElvavoChatType.GROUP)) {
            rooms.add(toChatRoom(chatRoom));
        }
        return rooms;
    }

    @Override
    public List<IM800MultiUserChatRoomParticipant> getParticipants(String roomId) {
        // Only active participants are listed here, while getAdmins and getMembers query by role
        // instead.
        return toParticipants(ManagedObjectFactory.ChatParticipant.listActiveParticipants(roomId, new ManagedObjectContext()));
    }

    @Override
    public IM800MultiUserChatRoomParticipant getParticipant(String participantId, String roomId) {
        DBChatParticipant participant = ManagedObjectFactory.ChatParticipant.findChatParticipant(participantId, roomId,
                false, new ManagedObjectContext());
        // A participant missing from the database gives null rather than an exception.
        return participant == null ? null : new M800MultiUserChatRoomParticipantImpl(participant);
    }

    @Override
    public List<IM800MultiUserChatRoomParticipant> getAdmins(String roomId) {
        return toParticipants(ManagedObjectFactory.ChatParticipant.listParticipantsByRole(roomId,
                ElvavoChatMemberRole.Admin, new ManagedObjectContext()));
    }

    @Override
    public List<IM800MultiUserChatRoomParticipant> getMembers(String roomId) {
        return toParticipants(ManagedObjectFactory.ChatParticipant.listParticipantsByRole(roomId,
                ElvavoChatMemberRole.Member, new ManagedObjectContext()));
    }

    @Override
    public void inviteMembers(final String roomId, final String[] invitees, final InviteMembersCallback callback) {
        // Only an ElvavoMUC can take invitations, so a missing room or a room of another kind
        // fails at once with MUC_ITEM_NOT_FOUND and no request is sent.
        ElvavoChatRoom chatRoom = ElvavoChatRoomFactory.findChatRoom(roomId, new ManagedObjectContext(),
                M800ManagementImpl.getInstance().getMassMarket());
        if (!(chatRoom instanceof ElvavoMUC)) {
            callback.onInviteFailure(roomId, invitees, M800ChatRoomError.MUC_ITEM_NOT_FOUND, "No group room " + roomId);
            return;
        }

        // The outcome can arrive two ways: through this IQ callback once the server answers, or
        // through the returned code when the request could not be issued.
        int code = ((ElvavoMUC) chatRoom).inviteMembers(invitees, new ElvavoIQCallback() {
            @Override
            public void onIQError(ElvavoIQ iq) {
                // Errors are routed into the result handler, which judges success only by whether
                // the packet carries an error.
                onIQResultForId(iq.getPacketID(), iq);
            }

            @Override
            public void onIQResultForId(String id, ElvavoIQ iq) {
                if (iq.getPacketError() == null) {
                    callback.onInviteSuccess(roomId, invitees);
                } else {
                    callback.onInviteFailure(roomId, invitees, chatRoomUtils.toError(iq.getPacketError()),
                            iq.getPacketError().toString());
                }
            }
        });
        // Any code other than that of NO_ERROR means the invitation was not sent; the code is
        // mapped to an M800ChatRoomError and also appended to the message text.
        if (code != ElvavoError.NO_ERROR.getCode()) {
            callback.onInviteFailure(roomId, invitees, chatRoomUtils.getError(code), "Invite not sent: " + code);
        }
    }

    @Override
    public void addRoomListener(String roomId, IM800MultiUserChatRoomListener listener) {
        // Registering an already known listener overwrites its room id instead of adding a second
        // entry.
        roomListeners.put(listener, roomId);
    }

    @Override
    public void removeListener(IM800MultiUserChatRoomListener listener) {
        roomListeners.remove(listener);
    }

    @Override
    public void reset() {
        // Only the listener map is cleared, so the manager still receives database events but
        // finds nobody to pass them to.
        roomListeners.clear();
    }

    private IM800MultiUserChatRoom toChatRoom(DBChatRoom chatRoom) {
        // Properties are keyed by the room id under ROOM_PROPERTY; the resulting map is handed to
        // the room object as returned.
        Map<String, String> properties = ManagedObjectFactory.Attribute.getAttributeMap(ROOM_PROPERTY, chatRoom.getRoomId());
        return new M800MultiUserChatRoomImpl(chatRoom, properties);
    }

    private List<IM800MultiUserChatRoomParticipant> toParticipants(List<DBChatParticipant> participants) {
        List<IM800MultiUserChatRoomParticipant> result = new ArrayList<>();
        for (DBChatParticipant participant : participants) {
            result.add(new M800MultiUserChatRoomParticipantImpl(participant));
        }
        return result;
    }

    /**
     * Scans every registration and collects matches into a new list, so each callback loop runs
     * over a snapshot and a listener removing itself mid-dispatch does not change that loop. A
     * listener added for room "r1" hears only events whose room id equals "r1".
     */
    private List<IM800MultiUserChatRoomListener> listenersOf(String roomId) {
        List<IM800MultiUserChatRoomListener> listeners = new ArrayList<>();
        for (Map.Entry<IM800MultiUserChatRoomListener, String> entry : roomListeners.entrySet()) {
            if (entry.getValue().equals(roomId)) {
                listeners.add(entry.getKey());
            }
        }
        return listeners;
    }

    /**
     * Turns database room events into listener callbacks; each handler looks up the listeners for
     * the event's room and calls them in map iteration order, which is not defined.
     */
    private class RoomChangeListener implements IChatRoomListener {

        @Override
        public void onRoomAdded(String roomId, ElvavoChatType type) {
            for (IM800MultiUserChatRoomListener listener : listenersOf(roomId)) {
                listener.onChatRoomCreated(roomId, type);
            }
        }

        @Override
        public void onCurrentUserLeft(String roomId) {
            for (IM800MultiUserChatRoomListener listener : listenersOf(roomId)) {
                // The event carries no room type, so removal is reported with GROUP; onRoomLeft
                // below reports the same callback the same way.
                listener.onChatRoomRemoved(roomId, ElvavoChatType.GROUP);
            }
        }

        @Override
        public void onRoomRenamed(String roomId, String newName) {
            for (IM800MultiUserChatRoomListener listener : listenersOf(roomId)) {
                listener.groupNameChanged(roomId, newName);
            }
        }

        @Override
        public void onRoomSubjectChanged(String roomId, String newSubject) {
            for (IM800MultiUserChatRoomListener listener : listenersOf(roomId)) {
                // Subject changes use the same callback as renames, consistent with getRoomName
                // returning the group subject.
                listener.groupNameChanged(roomId, newSubject);
            }
        }

        @Override
        public void onRoomDeleted(String roomId, ElvavoChatType type) {
            // Deletion is only logged, so registered listeners get no callback for it.
            Log.d(TAG, "onRoomDeleted " + roomId);
        }

        @Override
        public void onRoomUpdated(String roomId, ElvavoChatType type, Date date) {
            for (IM800MultiUserChatRoomListener listener : listenersOf(roomId)) {
                listener.onLastUpdateTimeChanged(roomId, type, date);
            }
        }

        @Override
        public void onParticipantAdded(String roomId, ElvavoChatType type, DBChatParticipant participant) {
            for (IM800MultiUserChatRoomListener listener : listenersOf(roomId)) {
                listener.onMemberJoined(roomId, type, participant);
            }
        }

        @Override
        public void onParticipantLeft(String roomId, ElvavoChatType type, DBChatParticipant participant) {
            for (IM800MultiUserChatRoomListener listener : listenersOf(roomId)) {
                // A participant still active after a leave event is reported as a role change, and
                // only one no longer active counts as having left.
                if (participant.isActive()) {
                    listener.onRoleChanged(roomId, participant);
                } else {
                    listener.onMemberLeft(roomId, type, participant);
                }
            }
        }

        @Override
        public void onParticipantRoleChanged(String roomId, DBChatParticipant participant) {
            for (IM800MultiUserChatRoomListener listener : listenersOf(roomId)) {
                listener.onRoleChanged(roomId, participant);
            }
        }

        @Override
        public void onRoomLeft(String roomId) {
            for (IM800MultiUserChatRoomListener listener : listenersOf(roomId)) {
                listener.onChatRoomRemoved(roomId, ElvavoChatType.GROUP);
            }
        }

        @Override
        public void onRoomUnreadChanged(String roomId, ElvavoChatType type, int unreadCount) {
            for (IM800MultiUserChatRoomListener listener : listenersOf(roomId)) {
                listener.onUnreadCountChanged(roomId, type, unreadCount);
            }
        }

        /**
         * Room properties arrive here as name and value; theme and group image have callbacks of
         * their own.
         */
        @Override
        public void onRoomPropertyChanged(String roomId, String property, String value) {
            for (IM800MultiUserChatRoomListener listener : listenersOf(roomId)) {
                // Any property name other than theme or group image, including one this code does
                // not know, becomes a custom attribute change with its value; groupImageChanged
                // receives no value.
                if (ElvavoChatRoomProperty.theme.getPropertyName().equals(property)) {
                    listener.groupThemeChanged(roomId, value);
                } else if (ElvavoChatRoomProperty.groupImage.getPropertyName().equals(property)) {
                    listener.groupImageChanged(roomId);
                } else {
                    listener.onCustomAttributeChanged(roomId, property, value);
                }
            }
        }
    }
}
