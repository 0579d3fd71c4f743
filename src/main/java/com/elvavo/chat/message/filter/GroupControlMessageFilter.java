/*
 * Flags a repeated group role-change message. Only admin or member role content that carries a
 * group extension is considered, and it is keyed by content type, group id and group version in
 * the cache store shared with the call filter.
 */
package com.elvavo.chat.message.filter;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.packet.element.ChatGroup;

import org.jivesoftware.smack.packet.PacketExtension;

class GroupControlMessageFilter implements MessageFilter {

    final MessageCacheStore cacheStore;

    GroupControlMessageFilter(MessageCacheStore cacheStore) {
        this.cacheStore = cacheStore;
    }

    @Override
    public boolean accept(ElvavoMessage msg) {
        IM800Message.MessageContentType contentType = msg.getContentType();

        boolean checkContentType = false;
        switch (contentType) {
            case groupchat_roles_admin:
            case groupchat_roles_member: {
                checkContentType = true;
                break;
            }
            default:
        }

        PacketExtension packetExtension = msg.findExtension(MessageElementType.GROUP.getName(), MessageElementType.GROUP.getNamespace());
        // Any other content type, or a missing or non-group extension, returns false without
        // recording anything in the store.
        if (!(packetExtension instanceof ChatGroup && checkContentType)) {
            return false;
        }

        ChatGroup group = (ChatGroup) packetExtension;
        // A new group version gives a new key, so a later role change in the same group is not
        // matched against an earlier one.
        String messageKey = contentType.name() + "-" + group.getGroupId() + "-" + group.getVersion();

        boolean accept = cacheStore.wasRecentlySeen(messageKey);
        cacheStore.record(messageKey);

        return accept;
    }
}
