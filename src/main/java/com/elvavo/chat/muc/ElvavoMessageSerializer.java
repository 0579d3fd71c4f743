/*
 * Turns a chat message into a Smack XMPP Message. Recipient, body, type and thread come from the
 * stored chat message; then the packet id, receipt type, creation date, sender, subject and
 * extensions are set from the message itself.
 */
package com.elvavo.chat.muc;

import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatMessage;

import org.jivesoftware.smack.elvavo.ElvavoCreationDate;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Builds a Smack Message from a ElvavoMessage, copying headers, date and extensions.
 */
public class ElvavoMessageSerializer {

    /**
     * Serialize from ElvavoMessage to XMPP messages.
     */
    public Message serialize(ElvavoMessage message) {
        Message packet = new Message();
        packet.setPacketID(message.getRoomId());
        // Headers must be filled first because they set the type, which the receipt check below
        // may replace with normal.
        fillMessageHeaders(message.getChatMessage(), packet);
        // Always set type to normal if a delivery receipt is wanted
        if(message.getReceipt()) {
            packet.setType(Message.Type.normal);
        }
        ElvavoCreationDate.setCreationDate(packet, message.getDate().getTime());
        packet.setFrom(message.getJid());
        packet.setSubject(message.getSubject());
        // Copy all the extensions
        for (PacketExtension extension : message.getExtensions()) {
            packet.addExtension(extension);
        }
        return packet;
    }

    private void fillMessageHeaders(DBChatMessage dbMessage, Message message) {
        String jid = dbMessage.getRecipientId();
        String body = dbMessage.getContent();
        ElvavoChatType chatType = dbMessage.getRoomType();

        // A missing room type is treated as NATIVE, which takes the default branch below.
        if(chatType == null) {
            chatType = ElvavoChatType.NATIVE;
        }

        String roomId = dbMessage.getRoomId();

        // A null recipient or body leaves that field unset on the packet.
        if (jid != null) {
            message.setTo(jid);
        }
        if (body != null) {
            message.setBody(body);
        }

        // GROUP gives groupchat and CUSTOM gives chat, both with the room id as thread; any other
        // type gives chat with no thread.
        switch (chatType) {
            case GROUP:
                message.setType(Message.Type.groupchat);
                message.setThread(roomId);
                break;
            case CUSTOM:
                message.setType(Message.Type.chat);
                message.setThread(roomId);
                break;
            default:
                message.setType(Message.Type.chat);
        }

    }
}
