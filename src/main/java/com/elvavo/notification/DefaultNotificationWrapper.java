/*
 * Base for the typed notification views. It keeps the wrapped DefaultElvavoNotification in a
 * package-visible field that subclasses read directly. It forwards type, attribute and
 * setAttribute calls to that notification and leaves the message type and body to each subclass.
 */
package com.elvavo.notification;

import java.util.Map;

abstract class DefaultNotificationWrapper implements ElvavoNotification {
    DefaultElvavoNotification notification;

    DefaultNotificationWrapper(DefaultElvavoNotification notification) {
        this.notification = notification;
    }

    public ElvavoPushNotificationType getNotificationType() {
        return notification.getNotificationType();
    }

    public String getType() {
        return notification.getType();
    }

    public Map<String, String> getNotificationAttributes() {
        return notification.getNotificationAttributes();
    }

    public void setAttribute(String key, String value) {
        notification.setAttribute(key, value);
    }
}
