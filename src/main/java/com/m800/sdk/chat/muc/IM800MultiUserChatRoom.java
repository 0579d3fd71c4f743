package com.m800.sdk.chat.muc;

import com.m800.sdk.chat.IM800ChatRoom;

/**
 * A group chat room.
 */
public interface IM800MultiUserChatRoom extends IM800ChatRoom {

    /**
     * @return the group subject.
     */
    String getRoomName();
}
