package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.IM800ChatRoom;
import com.elvavo.database.DBChatRoom;

import java.util.Date;

/**
 * Holds values read once from a database chat room at construction. Later changes to the row are
 * not seen.
 */
class M800ChatRoomImpl implements IM800ChatRoom {

    private ChatRoomType type;
    private String name;
    private String topic;
    private Date lastUpdateDate;
    private Date createDate;
    private int unreadCount;

    M800ChatRoomImpl(DBChatRoom chatRoom) {
        // The name comes from the room id, and the topic from the message draft.
        setName(chatRoom.getRoomId());
        setType(ChatRoomTypeConverter.convert(chatRoom.getType()));
        setCreateDate(chatRoom.getCreationDate());
        setLastUpdateDate(chatRoom.getLastUpdate());
        setTopic(chatRoom.getMessageDraft());
        setUnreadCount(chatRoom.getUnreadCount());
    }

    void setName(String name){
        this.name = name;
    }


    @Override
    public String getName() {
        return name;
    }

    private void setType(ChatRoomType type) {
        this.type = type;
    }

    private void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    private void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    private void setTopic(String topic) {
        this.topic = topic;
    }

    private void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

}
