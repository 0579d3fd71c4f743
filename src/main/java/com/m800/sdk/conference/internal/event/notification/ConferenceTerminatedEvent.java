/*
 * Notification event carrying just the group id and session id.
 */
package com.m800.sdk.conference.internal.event.notification;

public class ConferenceTerminatedEvent extends NotificationEvent {
    public ConferenceTerminatedEvent(String groupId, String sessionId) {
        super(groupId, sessionId);
    }
}
