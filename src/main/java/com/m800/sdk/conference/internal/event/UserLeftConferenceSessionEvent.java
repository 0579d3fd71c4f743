package com.m800.sdk.conference.internal.event;

/**
 * Not a group event; carries only the id of the user who left.
 */
public class UserLeftConferenceSessionEvent extends ConferenceEvent {
    private String userId;

    public UserLeftConferenceSessionEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
