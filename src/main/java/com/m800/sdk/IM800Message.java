/*
 * Groups the enums that describe a chat message: its type, direction, content type and status. The
 * string parsers never throw. They print the exception's stack trace and fall back to normal or
 * INVALID. The int lookup for direction returns null when out of range. MessageContentType also
 * sorts its values into control and media types.
 */
package com.m800.sdk;

public interface IM800Message
{
    public static enum MessageType
    {
        normal,
        chat,
        groupchat,
        headline,
        error;

        public static MessageType fromString(String msgTypeStr)
        {
            MessageType result;

            try
            {
                // valueOf is case-sensitive and throws for null or unknown names, and the catch
                // covers both. For example, "Chat" or null gives normal.
                result = MessageType.valueOf(msgTypeStr);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = normal;
            }

            return result;
        }
    }

    public static enum MessageDirection
    {
        OUTGOING,
        INCOMING;

        public static MessageDirection valueOf(int val) {
            MessageDirection result;

            // Looks the value up by ordinal: 0 is OUTGOING and 1 is INCOMING, while 2 or -1 gives
            // null.
            if (val >= MessageDirection.values().length || val < 0)
            {
                result = null;
            }
            else
            {
                result = MessageDirection.values()[val];
            }

            return result;
        }

    }

    /**
     * Declaration order matters. isControlMessage tests the ordinal span from groupchat_joined to
     * groupchat_image, so a constant inserted inside that span becomes a control message.
     */
    public static enum MessageContentType
    {
        normal,
        groupchat_joined,
        groupchat_left,
        groupchat_subject,
        groupchat_roles_admin,
        groupchat_roles_member,
        groupchat_theme,
        groupchat_property,
        groupchat_image,
        sticker,
        animation,
        image,
        feature,
        unsupport,
        error,
        json,
        audio,
        video,
        ephemeral,
        youtube,
        youku,
        itunes,
        voice_sticker,
        sms;

        public static MessageContentType fromString(String contentType)
        {
            MessageContentType result;

            try
            {
                result = MessageContentType.valueOf(contentType);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = normal;
            }

            return result;
        }

        public boolean isControlMessage()
        {
            // compareTo compares ordinals. groupchat_theme falls inside the span and gives true;
            // normal lies before it and sticker after it, so both give false.
            return this.compareTo(groupchat_joined) >= 0 && this.compareTo(groupchat_image) <= 0;
        }

        /**
         * json, sms, feature, unsupport, error and the groupchat values all fall to default and
         * return false.
         */
        public boolean isMediaType() {
            switch (this) {
            case sticker:
            case voice_sticker:
            case image:
            case ephemeral:
            case audio:
            case video:
            case animation:
            case youtube:
            case youku:
            case itunes:
                return true;
            default:
                return false;
            }
        }
    }

    public static enum MessageStatus
    {
        INVALID,
        INCOMING_UNREAD,
        INCOMING_READ,
        OUTGOING_PROCESSING,
        OUTGOING_DELIVERING,
        OUTGOING_DELIVERED,
        OUTGOING_DELIVERY_FAILED,
        OUTGOING_SERVER_RECEIVED, //notifies your app that the message has been processed by the server
        OUTGOING_CLIENT_RECEIVED; //notifies your app that the message has been successfully delivered to the intended recipient

        public static MessageStatus fromString(String messageStatus)
        {
            MessageStatus result;

            try
            {
                // An unknown or null status maps to INVALID, which is also the first constant.
                result = MessageStatus.valueOf(messageStatus);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = INVALID;
            }

            return result;
        }
    }
}
