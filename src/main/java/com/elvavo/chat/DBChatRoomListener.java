/*
 * Turns database change notifications on chat room, participant and attribute rows into
 * IChatRoomListener callbacks. Listeners are stored per room id in chatRoomListeners, where the
 * key "0" stands for every room. The static block registers the single instance with
 * ManagedObjectContext for the three tables. Each onChanged call picks the listeners through
 * getListenersForRoomId and chooses callbacks from which fields of the row changed.
 */
package com.elvavo.chat;

import com.elvavo.connect.object.IChatRoomListener;
import com.elvavo.database.DBAttribute;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class DBChatRoomListener implements ManagedObjectContext.ManagedObjectListener {

    /**
     * Static initializers run in textual order, so this instance already exists when the static
     * block below registers it.
     */
    private static DBChatRoomListener sInstance = new DBChatRoomListener();

    /**
     * Keys are room ids, or "0" for listeners on all rooms. Callbacks never iterate these sets
     * directly; they use the copy built in getListenersForRoomId.
     */
    protected final Map<String, Set<IChatRoomListener>> chatRoomListeners = new ConcurrentHashMap<String, Set<IChatRoomListener>>();

    private DBChatRoomListener() {
    }

    public static DBChatRoomListener getInstance() {
        return sInstance;
    }

    static {
        // Runs on first use of the class. From then on every change to chat rooms, participants
        // and attributes reaches onChanged.
        ManagedObjectContext.addListener(ElvavoTable.ChatRoom, sInstance);
        ManagedObjectContext.addListener(ElvavoTable.ChatParticipant, sInstance);
        ManagedObjectContext.addListener(ElvavoTable.Attribute, sInstance);
    }

    /**
     * Returns null for a null room id. Otherwise it returns a fresh set joining the room's
     * listeners with the "0" listeners, so a listener registered under both keys is called once
     * per event.
     */
    Set<IChatRoomListener> getListenersForRoomId(String roomId) {
        Set<IChatRoomListener> selectedListeners;

        if (roomId == null) {
            selectedListeners = null;
        } else {
            // Create a new set to avoid concurrent modification
            selectedListeners = new HashSet<>();

            // Add listeners that have been added for room
            final Set<IChatRoomListener> listenersForThisRoom = chatRoomListeners.get(roomId);
            if (listenersForThisRoom != null) {
                selectedListeners.addAll(listenersForThisRoom);
            }

            // Add listeners that have been added for all rooms
            final Set<IChatRoomListener> listenersForAll = chatRoomListeners.get("0");
            if (listenersForAll != null) {
                selectedListeners.addAll(listenersForAll);
            }
        }

        return selectedListeners;
    }

    @Override
    public void onChanged(ManagedObject managedObject) {
        // When nothing is registered at all, the lookups and the database query further down are
        // skipped.
        if (chatRoomListeners.isEmpty()) {
            return;
        }

        if (managedObject instanceof DBChatRoom) {
            DBChatRoom chatRoom = (DBChatRoom) managedObject;

            String roomId = chatRoom.getRoomId();

            Set<IChatRoomListener> listeners = getListenersForRoomId(roomId);

            if (listeners != null) {

                // onRoomAdded fires when more than one field changed and roomId is among them. For
                // example, a new row setting roomId and roomName has a change count of 2 and fires
                // only onRoomAdded, with no subject callback. A change to roomId alone has a count
                // of 1 and falls through to the subject and update checks.
                if ((chatRoom.getChangeCount() > 1) && chatRoom.hasChange("roomId")) {
                    for (IChatRoomListener listener : listeners) {
                        listener.onRoomAdded(roomId, chatRoom.getType());
                    }
                }
                else {

                    if (chatRoom.hasChange("roomName")) {
                        for (IChatRoomListener listener : listeners) {
                            listener.onRoomSubjectChanged(roomId,
                                    chatRoom.getRoomName());
                        }
                    }

                    if (chatRoom.hasChange("lastUpdate")) {
                        for (IChatRoomListener listener : listeners) {
                            listener.onRoomUpdated(roomId, chatRoom.getType(), chatRoom.getLastUpdate());
                        }
                    }

                }

            }

        } else if (managedObject instanceof DBChatParticipant) {

            // the status changed means member add or removed, so you need to listener to this table
            DBChatParticipant chatParticipant = (DBChatParticipant) managedObject;
            // Changes to other participant fields fire nothing.
            if (chatParticipant.hasChange("status") ||
                    chatParticipant.hasChange("role")) {

                String roomId = chatParticipant.getRoomId();
                String currentUserJid = ElvavoDatabase.User.getCurrentUser();
                Set<IChatRoomListener> listeners = getListenersForRoomId(roomId);

                if (listeners != null) {

                    // Looks up the current user's own participant row in a new context. If there
                    // is no row, the current user counts as inactive.
                    DBChatParticipant currentUserAsChatParticipant = ManagedObjectFactory.ChatParticipant.findChatParticipant(currentUserJid, chatParticipant.getRoomId(), false, new ManagedObjectContext());
                    boolean isCurrentUserActive = currentUserAsChatParticipant != null && currentUserAsChatParticipant.isActive();

                    for (IChatRoomListener listener : listeners) {
                        if (chatParticipant.hasChange("status")) {
                            if (chatParticipant.isActive()) {
                                listener.onParticipantAdded(roomId, chatParticipant.getIdentityType(), chatParticipant);

                            } else {
                                // When someone else leaves, listeners hear about it only while the
                                // current user is still an active member. Once the current user
                                // has left, other departures are not reported.
                                if (chatParticipant.getJid().equals(currentUserJid)) {
                                    listener.onCurrentUserLeft(roomId);
                                } else if (isCurrentUserActive) {
                                    listener.onParticipantLeft(roomId, chatParticipant.getIdentityType(), chatParticipant);
                                }
                            }
                        }

                        // A row with both status and role changed fires the status callback first,
                        // then onParticipantRoleChanged.
                        if (chatParticipant.hasChange("role")) {
                            listener.onParticipantRoleChanged(chatParticipant.getRoomId(), chatParticipant);
                        }
                    }
                }
            }

        } else if (managedObject instanceof DBAttribute) {

            DBAttribute roomAttribute = (DBAttribute) managedObject;

            if ("room_property".equals(roomAttribute.getType()) && roomAttribute.hasChange("value")) {

                // Extra1 is roomId
                String roomId = roomAttribute.getExtra1();
                Set<IChatRoomListener> listeners = getListenersForRoomId(roomId);

                if (listeners != null) {
                    // Attribute names that fromPropertyName does not recognise give null, and no
                    // callback fires.
                    ElvavoChatRoom.Property property = ElvavoChatRoom.Property.fromPropertyName(roomAttribute.getName());
                    if (property != null) {
                        // Only the groupImage and theme properties produce callbacks. groupImage
                        // calls onRoomLeft and theme calls onRoomRenamed with the new value.
                        switch (property) {
                            case groupImage:

                                for (IChatRoomListener listener : listeners) {
                                    listener.onRoomLeft(roomId);
                                }
                                break;

                            case theme:

                                for (IChatRoomListener listener : listeners) {
                                    listener.onRoomRenamed(roomId, roomAttribute.getValue());
                                }
                                break;

                            default:
                                // Not supported yet
                                break;
                        }
                    }
                }
            }
        }
    }
}
