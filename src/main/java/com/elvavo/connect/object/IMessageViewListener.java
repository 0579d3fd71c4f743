/*
 * Declares the callbacks a message view uses for changes to chat messages, chat states per room
 * and jid, and media items sent with SMS messages.
 */
package com.elvavo.connect.object;

import com.elvavo.chat.packet.element.ChatState;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.DBSmsMessage;

public interface IMessageViewListener {
    /**
     * Tells the receiver what changed in a message: an ordinary event, a status change or a chat
     * state change.
     */
    enum MessageEvent {
        Normal, StatusChanged, ChatStateChanged,
    }

    void onMessageEvent(final DBChatMessage chatMessage, final MessageEvent event);

    void onMessageStatusEvent(final DBChatMessage chatMessage, final MessageEvent event);

    void onChatStateChanged(final String roomId, final String jid, final ChatState state);

    void onMediaSmsEvent(DBMediaItem mediaItem, DBSmsMessage smsMessage);
}
