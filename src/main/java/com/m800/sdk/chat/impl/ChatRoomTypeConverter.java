/*
 * Converts ElvavoChatType into the public ChatRoomType: GROUP becomes MUC, NATIVE becomes SUC, and
 * SMS, SYSTEM_TEAM and CUSTOM map to their counterparts.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.IM800ChatRoom;
import com.elvavo.chat.room.ElvavoChatType;

class ChatRoomTypeConverter {

    static IM800ChatRoom.ChatRoomType convert(ElvavoChatType inType) {

        if (inType == null) {
            return IM800ChatRoom.ChatRoomType.INVALID;
        }

        switch(inType) {
            case GROUP:
                return IM800ChatRoom.ChatRoomType.MUC;
            case NATIVE:
                return IM800ChatRoom.ChatRoomType.SUC;
            case SMS:
                return IM800ChatRoom.ChatRoomType.SMS;
            case SYSTEM_TEAM:
                return IM800ChatRoom.ChatRoomType.SYSTEM;
            case CUSTOM:
                return IM800ChatRoom.ChatRoomType.CUSTOM;
            // BROADCAST_INVISIBLE, any unlisted value and null all give INVALID.
            case BROADCAST_INVISIBLE:
            default:
                return IM800ChatRoom.ChatRoomType.INVALID;
        }
    }

}
