/*
 * Notification event carrying only the group id and session id given.
 */
package com.m800.sdk.conference.internal.event.notification;

public class MissedInvitationEvent extends NotificationEvent {
    public MissedInvitationEvent(String groupId, String sessionId) {
        super(groupId, sessionId);
    }
}
