/*
 * Notification event holding a group id and a session id, with no extra fields.
 */
package com.m800.sdk.conference.internal.event.notification;

public class CallTerminatedNotificationEvent extends NotificationEvent {

    public CallTerminatedNotificationEvent(String groupId, String sessionId) {
        super(groupId, sessionId);
    }
}
