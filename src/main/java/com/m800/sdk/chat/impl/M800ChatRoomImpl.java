/*
 * Builds a chat room by copying values from a DBChatRoom once in the constructor; of these, only
 * the name is exposed, through getName.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.IM800ChatRoom;
import com.elvavo.database.DBChatRoom;

import java.util.Date;

class M800ChatRoomImpl implements IM800ChatRoom {

    private ChatRoomType type;
    private String name;
    private String messageDraft;
    private Date lastUpdateDate;
    private Date createDate;
    private int unreadCount;

    M800ChatRoomImpl(DBChatRoom chatRoom) {
        // The name comes from the room id.
        setName(chatRoom.getRoomId());
        // The type goes through ChatRoomTypeConverter, so a null or unsupported room type is
        // stored as INVALID rather than null.
        setType(ChatRoomTypeConverter.convert(chatRoom.getType()));
        setCreateDate(chatRoom.getCreationDate());
        setLastUpdateDate(chatRoom.getLastUpdate());
        setMessageDraft(chatRoom.getMessageDraft());
        setUnreadCount(chatRoom.getUnreadCount());
    }

    /**
     * Unlike the other setters this one is package-private, so code in this package can replace
     * the room id taken at construction.
     */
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

    private void setMessageDraft(String messageDraft) {
        this.messageDraft = messageDraft;
    }

    private void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

}
