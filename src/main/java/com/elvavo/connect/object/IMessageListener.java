/*
 * Callback contract for incoming and outgoing messages, each tagged with a MessageEvent of normal,
 * status change or chat-state change.
 */
package com.elvavo.connect.object;

import com.elvavo.chat.ElvavoMessage;

public interface IMessageListener {
    public enum MessageEvent {
        Normal,
        StatusChanged,
        ChatStateChanged
    }

    public void incomingMessage(ElvavoMessage chatMsg, MessageEvent msgEvent);

    public void outgoingMessage(ElvavoMessage chatMsg, MessageEvent msgEvent);
}
