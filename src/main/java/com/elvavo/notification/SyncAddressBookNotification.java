/*
 * Push-type notification for an address-book sync request. It carries no message body and adds no
 * attributes of its own.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

public class SyncAddressBookNotification extends DefaultNotificationWrapper {

    public SyncAddressBookNotification(DefaultElvavoNotification notification)
    {
        super(notification);
    }

    public SyncAddressBookNotification()
    {
        super(new DefaultElvavoNotification());
        // Tags a freshly built notification with the SyncAddressBook type code.
        notification.setType(ElvavoPushNotificationType.SyncAddressBook.getType());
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
