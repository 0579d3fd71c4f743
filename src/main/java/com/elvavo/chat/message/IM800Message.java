/*
 * Defines a chat message's data: chat id and name, content type, body, media, status, direction,
 * date and amount, plus persistence and extensions. The nested enums define the delivery status,
 * direction, content type and message type. The parse helpers fall back to a default instead of
 * throwing.
 */
package com.elvavo.chat.message;

import com.elvavo.channel.packet.extension.ElvavoPacketExtension;
import com.elvavo.chat.outgoing.contact.IM800Contact;
import com.elvavo.chat.packet.element.GeoLoc;

import java.util.Date;

public interface IM800Message {
    String getChatId();

    void setChatId(String senderId);

    String getChatName();

    void setChatName(String recipientId);

    MessageContentType getContentType();

    void setContentType(MessageContentType contentType);

    void setStarred(boolean isStarred);

    String getBody();

    void setBody(String body);

    String getMediaUrl();

    void setMediaUrl(String mediaUrl);

    void setMediaFlag(boolean flag);

    boolean isMediaFlag();

    boolean isDisplayable();

    GeoLoc getGeoLoc();

    IM800Contact getContact();

    void saveToDatabase();

    void addChatState(ElvavoMessage.MessageState state);

    void addExtension(ElvavoPacketExtension extension);

    String getText();

    MessageStatus getStatus();

    Double getAmount();

    Date getDate();

    MessageDirection getDirection();

    String getMediaPath();

    public enum MessageStatus {
        INVALID, // default value

        INCOMING_UNREAD, INCOMING_READ, // incoming message, read and unread

        OUTGOING_PROCESSING, // outgoing message being processed

        @Deprecated
        OUTGOING_PROCESSING_FAILED,

        OUTGOING_DELIVERING, // delivering

        OUTGOING_DELIVERY_FAILED, // outgoing message failed to deliver

        OUTGOING_SERVER_RECEIVED, // outgoing message received by the server

        OUTGOING_CLIENT_RECEIVED, // outgoing message received by the client

        INCOMING_INVALID // received an invalid message
        ;

        public static MessageStatus parseStatus(String status) {
            try {
                // valueOf needs an exact, case-sensitive name. An unknown or null string is caught
                // and gives INVALID.
                return MessageStatus.valueOf(status);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return MessageStatus.INVALID;
        }
    }

    public enum MessageDirection {
        OUTGOING, INCOMING;

        public static MessageDirection fromIndex(int index) {
            // Index 0 is OUTGOING and 1 is INCOMING; any other index, such as 2 or -1, gives null.
            if (index >= values().length || index < 0) {
                return null;
            }
            return values()[index];
        }
    }

    public enum MessageContentType {
        //Default message types
        normal, // normal text message

        /**
         * isControlMessage tests the ordinal range from groupchat_joined to groupchat_image, so
         * these eight must stay contiguous; a constant inserted between them becomes a control
         * message.
         */
        groupchat_joined, // new member joined the chat
        groupchat_left, // existing member has left
        groupchat_subject, // subject changed
        groupchat_roles_admin, // roles demote/promote to/from the admin role
        groupchat_roles_member, // roles demote/promote to/from member role
        groupchat_theme, // set default theme
        groupchat_property, // property changed
        groupchat_image, // update group image

        sticker, // sticker
        animation, // animation
        image, // image
        feature, // feature
        unsupport, // unsupported
        error, // error

        json, // json
        audio, // voice message
        video, // embedded video

        ephemeral, // ephemeral message
        youtube, // embedded youtube video
        youku, // embedded youku video
        itunes, // embedded itunes link
        voice_sticker, // voice sticker

        sms,

        custom_joined,
        custom_inquiry_terminated,
        custom_error,

        location,

        call,

        file,

        push,

        custom,

        /**
         * Sent a contact card
         */
        contact;

        /**
         * Excludes feature, unsupport, error, custom_error, call and push.
         */
        private static final MessageContentType[] CHAT_TYPES = {
                MessageContentType.normal,
                MessageContentType.groupchat_joined,
                MessageContentType.groupchat_left,
                MessageContentType.groupchat_subject,
                MessageContentType.groupchat_roles_admin,
                MessageContentType.groupchat_roles_member,
                MessageContentType.groupchat_theme,
                MessageContentType.groupchat_property,
                MessageContentType.groupchat_image,
                MessageContentType.sticker,
                MessageContentType.animation,
                MessageContentType.image,
                MessageContentType.json,
                MessageContentType.audio,
                MessageContentType.video,
                MessageContentType.ephemeral,
                MessageContentType.youtube,
                MessageContentType.youku,
                MessageContentType.itunes,
                MessageContentType.voice_sticker,
                MessageContentType.sms,
                MessageContentType.custom_joined,
                MessageContentType.custom_inquiry_terminated,
                MessageContentType.location,
                MessageContentType.file,
                MessageContentType.custom,
                MessageContentType.contact
        };

        private static final MessageContentType[] CALL_TYPES = {
                MessageContentType.call
        };

        /**
         * An SQL-style IN list of quoted names, such as
         * ('groupchat_image','groupchat_joined',...). It holds only the eight group-chat control
         * types, not the custom ones that isControlMessage also counts.
         */
        private static final String CONTROL_SELECTION = "('" +
                groupchat_image.name() + "','" +
                groupchat_joined.name() + "','" +
                groupchat_left.name() + "','" +
                groupchat_property.name() + "','" +
                groupchat_roles_admin.name() + "','" +
                groupchat_roles_member.name() + "','" +
                groupchat_subject.name() + "','" +
                groupchat_theme.name() + "')";

        /**
         * Unknown or null strings map to normal after the stack trace is printed.
         */
        public static MessageContentType parseContentType(String type) {
            try {
                return MessageContentType.valueOf(type);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //Handling error here
            return MessageContentType.normal;
        }

        public static MessageContentType[] getChatTypes() {
            // Returns the shared array itself, so callers must not modify it.
            return CHAT_TYPES;
        }

        public static MessageContentType[] getCallTypes() {
            return CALL_TYPES;
        }

        public boolean isControlMessage() {
            // Since && binds tighter than ||, this is the group-chat ordinal range or any of the
            // three custom control types.
            return (compareTo(groupchat_joined) >= 0 && compareTo(groupchat_image) <= 0
                    || this == custom_joined
                    || this == custom_inquiry_terminated
                    || this == custom_error);
        }

        public static String getControlMessageSelectionString() {
            return CONTROL_SELECTION;
        }

        public boolean isMediaContent() {
            // location, contact and sms are not counted as media.
            switch (this) {
                case video:
                case audio:
                case ephemeral:
                case sticker:
                case animation:
                case image:
                case youtube:
                case youku:
                case itunes:
                case voice_sticker:
                case file:
                    return true;
            }

            return false;
        }
    }

    public enum MessageType {
        normal, // normal text message
        chat, // normal chat message
        groupchat, // group chat message
        headline, //headline message
        custom,     //custom message
        error // error message
    }
}
