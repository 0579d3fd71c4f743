package com.m800.sdk.conference.internal;

/**
 * Both checks allow every conference, null included.
 */
public class ConferenceUserManager {
    public boolean canSetGroupChannels(String conferenceId) {
        return true;
    }

    public boolean canSetParticipantChannels(String conferenceId) {
        return true;
    }
}
