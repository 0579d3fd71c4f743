/*
 * Chat room contract offering only the room name, plus the ChatRoomType kinds, INVALID among them.
 */
package com.m800.sdk.chat;

public interface IM800ChatRoom {

    enum ChatRoomType {
        SYSTEM(),
        SUC(),
        MUC(),
        SMS(),
        CUSTOM(),
        INVALID(),
        ;
    }

    /**
     *
     * @return the room name
     */
    String getName();

}
