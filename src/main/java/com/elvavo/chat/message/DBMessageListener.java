/*
 * Singleton that receives change notifications from the managed object context for chat messages,
 * media items and SMS messages. It forwards them to view listeners registered per room JID, where
 * the null key holds listeners for every room. Chat message changes are classed as Normal or
 * StatusChanged from the number of changed fields. Media and SMS changes are forwarded only when
 * messageId did not change. Chat states are also recorded in ElvavoChatStateStorage and broadcast
 * to a room's listeners.
 */
package com.elvavo.chat.message;

import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.elvavo.Log;
import com.elvavo.chat.packet.element.ChatState;
import com.elvavo.connect.object.IMessageViewListener;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Listens to database record changes.
 */
public class DBMessageListener implements ManagedObjectContext.ManagedObjectListener {
    private static final String TAG = DBMessageListener.class.getSimpleName();

    /**
     * Static initializers run in textual order, so this instance exists before the static block
     * below registers it.
     */
    private static final DBMessageListener instance = new DBMessageListener();
    /**
     * Keyed by room JID; the null key holds listeners that receive events from all rooms.
     */
    private final Map<String, Set<IMessageViewListener>> viewListeners = Maps.newHashMap();
    private ElvavoChatStateStorage chatStateStorage;

    static {
        // Registration happens once, when the class is first loaded, for example on the first
        // getInstance call.
        ManagedObjectContext.addListener(ElvavoTable.ChatMessage, instance);
        ManagedObjectContext.addListener(ElvavoTable.MediaItem, instance);
        ManagedObjectContext.addListener(ElvavoTable.SmsMessage, instance);
    }

    public static DBMessageListener getInstance() {
        return instance;
    }

    private DBMessageListener() {
        chatStateStorage = new ElvavoChatStateStorage();
    }

    public void clearChatStates() {
        chatStateStorage.clear();
    }

    /**
     * Registers a listener for changes to the given chat room
     */
    synchronized public void addListener(IMessageViewListener listener, String roomJid) {
        // A null room first removes the listener from every room. Because there is no return, it
        // is then added under the null key, which makes it global.
        if (roomJid == null) {
            removeListener(listener);
        }

        // One listener may sit in several rooms' sets; the HashSet avoids duplicates within a
        // room.
        Set<IMessageViewListener> listeners = viewListeners.get(roomJid);
        if (listeners == null) {
            listeners = new HashSet<IMessageViewListener>();
            viewListeners.put(roomJid, listeners);
        }
        listeners.add(listener);
    }

    /**
     * Unregisters a listener for changes
     */
    synchronized public void removeListener(IMessageViewListener listener) {
        // Removes the listener from every room, including the global set; emptied sets stay in the
        // map.
        for (Set<IMessageViewListener> v : viewListeners.values()) {
            v.remove(listener);
        }
    }

    /**
     * DB record changes.
     */
    @Override
    public void onChanged(ManagedObject object) {
        if (object instanceof DBChatMessage) {
            DBChatMessage message = (DBChatMessage) object;

            IMessageViewListener.MessageEvent newStatus = IMessageViewListener.MessageEvent.Normal;

            // Any single changed field, or exactly two changes that include recipientRead, gives
            // StatusChanged. For example, changing only status gives StatusChanged, while three
            // changes give Normal.
            if (isStatusChanged(message)
                    || isReadStateChanged(message)) {
                Log.debug(TAG, "message status changed");
                newStatus = IMessageViewListener.MessageEvent.StatusChanged;
            }
            notifyListeners(message, null, null, newStatus, message.getRoomId());
        } else if (object instanceof DBMediaItem) {
            DBMediaItem item = (DBMediaItem) object;
            // Changes that include messageId are not forwarded.
            if (!item.hasChange("messageId")) {
                notifyListeners(null, item, null, null, item.getRoomId());
            }

        } else if (object instanceof DBSmsMessage) {
            DBSmsMessage message = (DBSmsMessage) object;

            if (!message.hasChange("messageId")) {
                notifyListeners(null, null, message, null, message.getRoomId());
            }
        }
    }

    /**
     * Indicates whether message delivery status has changed.
     *
     * @return true if message status (transmission) has changed.
     */
    private boolean isStatusChanged(DBChatMessage message) {
        return message.getChangeCount() == 1
                && message.hasChange("status");
    }

    /**
     * Indicates whether the recipient read flag has changed, or only a single field has changed.
     */
    private boolean isReadStateChanged(DBChatMessage message) {
        return ((message.getChangeCount() == 2
                && message.hasChange("recipientRead"))
                || (message.getChangeCount() == 1));
    }

    /**
     * Returns a copy of the room's listeners combined with the global listeners stored under the
     * null key, or null when there are neither.
     */
    synchronized private Set<IMessageViewListener> getViewListeners(String roomJid) {
        // Returns copies, so notifyListeners iterates outside the lock and listeners can register
        // or unregister during callbacks.
        Set<IMessageViewListener> listeners = viewListeners.get(roomJid);
        Set<IMessageViewListener> globalListeners = viewListeners.get(null);
        if (listeners != null) {
            listeners = new HashSet<IMessageViewListener>(listeners);
            if (globalListeners != null) {
                listeners.addAll(globalListeners);
            }
        } else if (globalListeners != null) {
            listeners = new HashSet<IMessageViewListener>(globalListeners);
        }
        return listeners;
    }

    /**
     * Notifies change to registered view listeners.
     *
     * @param roomJid Chat room JID
     */
    private void notifyListeners(DBChatMessage message, DBMediaItem dbMediaItem, DBSmsMessage dbSmsMessage,
                                 IMessageViewListener.MessageEvent event, String roomJid) {
        Set<IMessageViewListener> listeners = getViewListeners(roomJid);

        if (listeners != null) {
            for (IMessageViewListener listener : listeners) {
                // A null event marks the media or SMS path. Chat message events always carry one
                // and are routed by direction.
                if (event == null) {
                    listener.onMediaSmsEvent(dbMediaItem, dbSmsMessage);
                } else if (message.getDirection() == IM800Message.MessageDirection.INCOMING) {
                    listener.onMessageEvent(message, event);
                } else {
                    listener.onMessageStatusEvent(message, event);
                }
            }
        }
    }

    void notifyChatState(ElvavoMessage message, String roomJid) {
        ChatState state = message.getChatState();
        // Chat states without a room never reach listeners, not even global ones.
        if (TextUtils.isEmpty(roomJid) || state == null) {
            return;
        }

        Set<IMessageViewListener> listeners = getViewListeners(roomJid);

        if (listeners == null) {
            return;
        }
        // The state is stored only when some listener exists, because of the early return above.
        chatStateStorage.updateChatState(roomJid, message.getChatId(), state);
        for (IMessageViewListener listener : listeners) {
            // The message's chat id serves as the participant key.
            listener.onChatStateChanged(roomJid, message.getChatId(), state);
        }
    }
}
