/*
 * Routes file transfer callbacks to the listener registered for each message id, through one
 * shared instance. The transfer layer calls this wrapper, and it looks up the matching listener in
 * a concurrent map keyed by message id. Events for ids with no listener are dropped. A finished
 * transfer removes its entry; the other callbacks leave it in place.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.message;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.filetransfer.M800MessageFileTransferListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageFileTransferListenersWrapper implements M800MessageFileTransferListener {

    private static final MessageFileTransferListenersWrapper instance = new MessageFileTransferListenersWrapper();
    /**
     * A ConcurrentHashMap, so callbacks from transfer threads and registrations from other threads
     * can use it at the same time; it holds no null keys or values.
     */
    private Map<String, M800MessageFileTransferListener> listeners = new ConcurrentHashMap<>();

    public static MessageFileTransferListenersWrapper getInstance() {
        return instance;
    }

    @Override
    public void transferStarted(String uid, String messageId, String localInterface, long maxSize, IM800Message.MessageDirection direction) {
        M800MessageFileTransferListener listener = listeners.get(messageId);
        if (listener != null) {
            listener.transferStarted(uid, messageId, localInterface, maxSize, direction);
        }
    }

    @Override
    public void transferred(String uid, String messageId, long bytes, long totalSize, IM800Message.MessageDirection direction) {
        M800MessageFileTransferListener listener = listeners.get(messageId);
        if (listener != null) {
            listener.transferred(uid, messageId, bytes, totalSize, direction);
        }
    }

    @Override
    public void transferFinished(String uid, String messageId, int statusCode, String reasonPhrase, String data, IM800Message.MessageDirection direction) {
        // Removing on finish means any later callback for this id is ignored unless a listener is
        // added again.
        M800MessageFileTransferListener listener = listeners.remove(messageId);
        if (listener != null) {
            listener.transferFinished(uid, messageId, statusCode, reasonPhrase, data, direction);
        }
    }

    @Override
    public void transferFailed(String uid, String messageId, int statusCode, String reasonPhrase, IM800Message.MessageDirection direction) {
        // The listener stays registered here, so a retried transfer of the same message reports to
        // it without a new addListener call.
        M800MessageFileTransferListener listener = listeners.get(messageId);
        if (listener != null) {
            listener.transferFailed(uid, messageId, statusCode, reasonPhrase, direction);
        }
    }

    /**
     * Only one listener is kept per message, and adding again replaces the earlier one. The entry
     * is removed when the transfer finishes; after a failure it stays for the retry.
     */
    public void addListener(String messageId, M800MessageFileTransferListener listener) {
        listeners.put(messageId, listener);
    }

}
