/*
 * Flags a repeated call notification: a message matches when the same call id and notification
 * type were recorded in the shared cache store within its time to live.
 */
package com.elvavo.chat.message.filter;

import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.notification.CallNotification;
import com.elvavo.notification.ElvavoNotification;
import com.elvavo.notification.ElvavoPushNotificationType;

class CallMessageFilter implements MessageFilter {

    private MessageCacheStore cacheStore;

    CallMessageFilter(MessageCacheStore cacheStore) {
        this.cacheStore = cacheStore;
    }

    @Override
    public boolean accept(ElvavoMessage msg) {
        ElvavoNotification notification = msg.getNotification();

        if (!(notification instanceof CallNotification)) {
            return false;
        }

        ElvavoPushNotificationType notificationType = notification.getNotificationType();
        // The key joins call id and type name, so call 42 with type name X gives "42-X" and each
        // type of one call is tracked on its own.
        String messageKey = ((CallNotification) notification).getCallId() + "-" + notificationType.name();

        // The check reads before recording, so a first sighting returns false and the record then
        // refreshes the time used by the next check.
        boolean accept = cacheStore.wasRecentlySeen(messageKey);
        cacheStore.record(messageKey);

        return accept;
    }

}
