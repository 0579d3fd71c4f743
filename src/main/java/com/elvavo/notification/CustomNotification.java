/*
 * Wraps a custom notification and reads profile and inquiry fields from its attributes. Each field
 * is looked up by its long name first and then by a one-letter fallback, for example "domain" then
 * "d".
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

public class CustomNotification extends DefaultNotificationWrapper {
    public CustomNotification(DefaultElvavoNotification notification) {
        super(notification);
    }

    /**
     * Returns the wrapped notification's body unchanged.
     */
    public String genMessageBody() {
        return notification.genMessageBody();
    }

    public String getDomain() {
        return notification.getStringAttribute("domain", "d");
    }

    public String getInquiryJid() {
        return notification.getStringAttribute("inquiryJid", "f");
    }

    public String getElvavoId() {
        return notification.getStringAttribute("elvavoId", "m");
    }

    @Override
    public IM800Message.MessageContentType getMessageType() {
        // Only CustomJoined and CustomTerminated have their own content types. Any other type,
        // including a null one, maps to custom_error.
        if (getNotificationType() == ElvavoPushNotificationType.CustomJoined) {
            return IM800Message.MessageContentType.custom_joined;
        } else if (getNotificationType() == ElvavoPushNotificationType.CustomTerminated) {
            return IM800Message.MessageContentType.custom_inquiry_terminated;
        }
        return IM800Message.MessageContentType.custom_error;
    }

    public String getName() {
        return notification.getStringAttribute("name", "n");
    }

    public String getProfilePictureUrl() {
        return notification.getStringAttribute("profilePictureUrl", "p");
    }

    public String getRoomId() {
        return notification.getStringAttribute("tagIdentifier", null);
    }

    public String getTitle() {
        return notification.getStringAttribute("title", "t");
    }
}
