/*
 * What a sender needs from a room: room jid, chat id, stored room, chat type, a deliver hook and
 * an adapter support check.
 */
package com.elvavo.chat.outgoing;

import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatRoom;

public interface MessageSenderChatRoom {
    String getRoomJid();

    String getChatId();

    DBChatRoom getDbRoom();

    ElvavoChatType getChatType();

    void deliver(ElvavoMessage message);

    boolean supportsAdapter(MessageSender.MessageAdapter messageAdapter);
}
