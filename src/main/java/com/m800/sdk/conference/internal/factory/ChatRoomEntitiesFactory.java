/*
 * Builds empty chat-group and chat-member objects, a new instance on each call; IQRequestFactory
 * uses them when assembling a conference group create request.
 */
package com.m800.sdk.conference.internal.factory;

import com.m800.sdk.conference.internal.service.extension.ConferenceChatGroup;
import com.elvavo.chat.packet.element.ChatMember;

/**
 * Factory to create chat room entities
 */
public class ChatRoomEntitiesFactory {
    public ConferenceChatGroup createConferenceChatGroup() {
        return new ConferenceChatGroup();
    }

    public ChatMember createChatMember() {
        return new ChatMember();
    }
}
