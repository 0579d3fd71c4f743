/*
 * Concrete base for notification events, adding a session id to the group id held by
 * ConferenceGroupEvent; each subclass here passes both through its constructor.
 */
package com.m800.sdk.conference.internal.event.notification;

import com.m800.sdk.conference.internal.event.ConferenceGroupEvent;

public class NotificationEvent extends ConferenceGroupEvent {

    private String sessionId;

    public NotificationEvent(String groupId, String sessionId) {
        super(groupId);
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
