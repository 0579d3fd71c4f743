/*
 * Exposes a balance notification's attributes as typed values. Each one is read and parsed from
 * the wrapped notification on every call, with a fallback when the attribute is missing or
 * unparseable.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

public class BalanceInfoNotification extends DefaultNotificationWrapper {
    public BalanceInfoNotification(DefaultElvavoNotification notification) {
        super(notification);
    }

    /**
     * Builds its own empty notification and sets the BalanceInfo type. Going through setType also
     * resolves the enum notification type.
     */
    public BalanceInfoNotification() {
        super(new DefaultElvavoNotification());
        notification.setType(ElvavoPushNotificationType.BalanceInfo.getType());
    }

    public double getBalance() {
        return notification.getDoubleAttribute("balance", null, 0.0);
    }

    public int getCurrency() {
        return notification.getIntAttribute("currency", null, 0);
    }

    public String getExpirationDate() {
        return notification.getStringAttribute("expirationDate", null);
    }

    /**
     * Both status getters return -1 rather than 0 when the value is missing or unparseable; for
     * example, "abc" gives -1.
     */
    public int getAccountStatus() {
        return notification.getIntAttribute("accountStatus", null, -1);
    }

    public int getCreditStatus() {
        return notification.getIntAttribute("creditStatus", null, -1);
    }

    @Override
    public void setAttribute(String key, String value) {
        notification.setAttribute(key, value);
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
