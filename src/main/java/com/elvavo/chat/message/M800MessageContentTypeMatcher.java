/*
 * A strategy that returns a message's content type for a chat type, or null when it does not
 * apply.
 */
package com.elvavo.chat.message;

import com.elvavo.chat.room.ElvavoChatType;

public interface M800MessageContentTypeMatcher {
    IM800Message.MessageContentType getContentType(ElvavoMessage message, ElvavoChatType chatType);
}
