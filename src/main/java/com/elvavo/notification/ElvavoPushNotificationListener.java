package com.elvavo.notification;

/**
 * Implemented by handlers that may consume system pushes.
 */
public interface ElvavoPushNotificationListener
{
    /**
     * Process a system notification.
     * @param notification the received notification
     * @return true if the notification has been handled; otherwise false.
     */
    boolean processSystemNotification(ElvavoNotification notification);
}
