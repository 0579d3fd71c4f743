/*
 * Event for a participant going unavailable; it carries only the conference ID and participant ID
 * kept by the parent.
 */
package com.m800.sdk.conference.internal.event.session;

/**
 * Participant is going unavailable
 */
public class ParticipantUnavailableEvent extends ConferenceSessionParticipantEvent{

    public ParticipantUnavailableEvent(String conferenceId, String participantId) {
        super(conferenceId, participantId);
    }
}
