/*
 * Wraps a push-type notification that carries a top-up amount, and produces no message body.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

public class EarnCreditUpdateNotification extends DefaultNotificationWrapper {

    public EarnCreditUpdateNotification(DefaultElvavoNotification notification)
    {
        super(notification);
    }

    public EarnCreditUpdateNotification()
    {
        super(new DefaultElvavoNotification());
        // Tags a freshly built notification with the EarnCreditUpdate type code, which the enum
        // also gives to PromotionalMaaiiplus.
        notification.setType(ElvavoPushNotificationType.EarnCreditUpdate.getType());
    }

    public double getTopUpValue()
    {
        // Reads topupValue, defaulting to 0.0 when it is absent.
        return notification.getDoubleAttribute("topupValue", null, 0.0);
    }

    @Override
    public IM800Message.MessageContentType getMessageType() {
        return IM800Message.MessageContentType.push;
    }

    @Override
    public String genMessageBody() {
        return null;
    }
}
