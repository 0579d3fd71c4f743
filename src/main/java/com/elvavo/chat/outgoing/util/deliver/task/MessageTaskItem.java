package com.elvavo.chat.outgoing.util.deliver.task;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.room.ElvavoChatType;

/**
 * One message waiting to be delivered: the room it goes to and its message id. The message itself
 * is loaded by id when the task runs.
 */
public class MessageTaskItem {
    private final String roomId;
    private final String messageId;
    private final IM800Message.MessageContentType type;
    private final ElvavoChatType roomType;

    public MessageTaskItem(IM800Message.MessageContentType type, String roomId, String messageId) {
        this.type = type;
        this.roomId = roomId;
        this.messageId = messageId;
        this.roomType = null;
    }

    public MessageTaskItem(String roomId, ElvavoChatType roomType, String messageId) {
        this.type = null;
        this.roomId = roomId;
        this.messageId = messageId;
        this.roomType = roomType;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getMessageId() {
        return messageId;
    }

    public IM800Message.MessageContentType getType() {
        return type;
    }

    public ElvavoChatType getRoomType() {
        return roomType;
    }
}
