/*
 * Listens for chat message row changes and passes each one to IMessageListener sets, keyed by room
 * id, with the key null meaning all rooms. A changed row reaches listeners only through the
 * ElvavoMessage found for its id in ElvavoMessage.INSTANCE_MAP. Every delivery goes through a
 * debounce tool. Outgoing messages, and incoming ones that carry a state, are pushed at once,
 * while other incoming messages are debounced. The actual callbacks run as tasks posted to
 * ElvavoServiceExecutor.
 */
package com.elvavo.chat;

import com.google.common.collect.Maps;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.Log;
import com.elvavo.connect.object.IMessageListener;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.utils.ElvavoDebounceTool;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

class DBMessageListener implements ManagedObjectContext.ManagedObjectListener {

    /**
     * Set in the static block, so getInstance returns a registered instance once the class has
     * been initialised.
     */
    private static DBMessageListener _instance = null;
    /**
     * Created on the first triggerMessageListener call and reused for later ones.
     */
    private ElvavoDebounceTool<ComingMessage> mDebounceHandler = null;

    /**
     * HashMap allows a null key. The null key holds listeners that receive messages from every
     * room.
     */
    protected final Map<String, Set<IMessageListener>> messageListeners = Maps.newHashMap();

    /**
     * Pairs a message with its event so the two travel together through the debounce tool.
     */
    private static class ComingMessage {
        ElvavoMessage message;
        IMessageListener.MessageEvent messageEvent;

        public ComingMessage(ElvavoMessage message, IMessageListener.MessageEvent messageEvent) {
            this.message = message;
            this.messageEvent = messageEvent;
        }
    }


    private DBMessageListener() {
    }

    public static DBMessageListener getInstance() {
        return _instance;
    }

    static {
        if (_instance == null) {

            _instance = new DBMessageListener();
            ManagedObjectContext.addListener(ElvavoTable.ChatMessage, _instance);
        }
    }

    @Override
    public void onChanged(ManagedObject managedObject) {

        if (managedObject instanceof DBChatMessage) {
            DBChatMessage chatMessage = (DBChatMessage) managedObject;

            IMessageListener.MessageEvent event = IMessageListener.MessageEvent.Normal;

            // StatusChanged is used only when status is the only changed field. If status and
            // another field change together, the count is 2 and the event stays Normal.
            if ((chatMessage.getChangeCount() == 1) && chatMessage.hasChange("status")) {
                Log.d("DBMessageListener: message status changed");
                event = IMessageListener.MessageEvent.StatusChanged;
            }

            // Listeners are reached only through a live ElvavoMessage. If none was registered for
            // this id, or it has been collected, the change is logged and dropped.
            WeakReference<ElvavoMessage> messageRef = ElvavoMessage.INSTANCE_MAP.get(chatMessage.getMessageId());

            ElvavoMessage elvavoMessage;
            if (messageRef == null) {
                elvavoMessage = null;
            } else {
                elvavoMessage = messageRef.get();
            }

            if (elvavoMessage == null) {
                Log.w("DBMessageListener no messageRef can be found for ["+chatMessage.getContentType() +"]-"+chatMessage.getMessageId());
            } else {
                Log.d("DBMessageListener: going to trigger " + chatMessage.getMessageId() + " as " + event);
                triggerMessageListener(elvavoMessage, event);
            }
        }
    }

    protected void triggerMessageListener(final ElvavoMessage message, final IMessageListener.MessageEvent event) {
        if (mDebounceHandler == null) {

            ElvavoDebounceTool.Operation<ComingMessage> op = new ElvavoDebounceTool.Operation<ComingMessage>() {
                @Override
                public void process(final ComingMessage event) {
                    // Delivery is posted as a task to ElvavoServiceExecutor rather than run inside
                    // process.
                    ElvavoServiceExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            // Listeners for all rooms are called first, then the room's own
                            // listeners. A message whose room id is still null reaches only the
                            // listeners for all rooms.
                            triggerListener(event.message, event.messageEvent, messageListeners.get(null));

                            String roomId = event.message.getRoomId();
                            if (roomId == null) {
                                Log.w("RoomId for the message is still null! " + event.message.getMessageId());
                            } else {
                                triggerListener(event.message, event.messageEvent, messageListeners.get(roomId));
                            }
                        }

                        private void triggerListener(ElvavoMessage msg, IMessageListener.MessageEvent msgEvent, Set<IMessageListener> listeners) {
                            if (listeners != null) {
                                for (IMessageListener listener : listeners) {
                                    if (IM800Message.MessageDirection.INCOMING.equals(msg.getData().getDirection())) {
                                        listener.incomingMessage(msg, msgEvent);
                                    } else {
                                        // For each listener, an outgoing message is skipped when
                                        // it has no body, has a non-null state and its content
                                        // type is not media.
                                        if (msg.getBody() == null && msg.getState() != null && !msg.getContentType().isMediaContent())
                                            continue;
                                        listener.outgoingMessage(msg, msgEvent);
                                    }
                                }
                            }
                        }
                    });
                }
            };

            // Built once, with the delivery operation above and a window argument of 1 * 1000L.
            mDebounceHandler = new ElvavoDebounceTool<>(1 * 1000L, true, op);
        }

        if (IM800Message.MessageDirection.OUTGOING.equals(message.getData().getDirection())) {
            // Outgoing messages skip the debounce window.
            mDebounceHandler.pushNow(new ComingMessage(message, event));
        } else {
            // An incoming message without body or media is dropped if the latest debounced message has content
            if (message.getBody() == null && !message.getContentType().isMediaContent()) {
                // Compares against the latest event the debounce tool is holding. If that event
                // has a body or media, this empty incoming message adds nothing, so it is dropped.
                ComingMessage lastBouncingMessage = mDebounceHandler.getLatestEvent();
                if (lastBouncingMessage != null && (lastBouncingMessage.message.getBody() != null || lastBouncingMessage.message.getContentType().isMediaContent())) {
                    Log.d("Incoming message ignored (" + message.mPacketID + ") because of (" + lastBouncingMessage.message.mPacketID + ")");
                    return;
                }
            }

            if (message.getState() == null) {
                // For real incoming message, debounce the trigger; the exception is composed message which has message state
                Log.d("Incoming message added to bounce (" + message.mPacketID + ")");
                mDebounceHandler.push(new ComingMessage(message, event));
            } else {
                // Message with state is usually message composed in this device, pushNow
                mDebounceHandler.pushNow(new ComingMessage(message, event));
            }
        }
    }
}
