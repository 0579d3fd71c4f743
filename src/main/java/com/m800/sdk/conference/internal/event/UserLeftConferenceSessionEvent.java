package com.m800.sdk.conference.internal.event;

/**
 * Not a group event; carries only the id of the conference the user left.
 */
public class UserLeftConferenceSessionEvent extends ConferenceEvent {
    private String conferenceId;

    public UserLeftConferenceSessionEvent(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getConferenceId() {
        return conferenceId;
    }
}
