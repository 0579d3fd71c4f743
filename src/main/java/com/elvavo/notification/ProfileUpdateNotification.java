/*
 * Push-type notification for a profile update, with no message body.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

public class ProfileUpdateNotification extends DefaultNotificationWrapper {

    public ProfileUpdateNotification(DefaultElvavoNotification notification)
    {
        super(notification);
    }

    public ProfileUpdateNotification()
    {
        super(new DefaultElvavoNotification());
        // Unlike the other no-argument constructors, this one sets the long alias, not the short
        // code. fromString accepts either form.
        notification.setType(ElvavoPushNotificationType.ProfileUpdate.getAlias());
    }

    @Override
    public IM800Message.MessageContentType getMessageType() {
        return IM800Message.MessageContentType.push;
    }

    @Override
    public String genMessageBody() {
        // Push notifications carry no body.
        return null;
    }
}
