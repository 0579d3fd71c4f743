/*
 * Event for a participant becoming available in a conference, carrying that participant's media
 * channels and a session ID besides the inherited IDs.
 */
package com.m800.sdk.conference.internal.event.session;

import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Participant is coming available
 */
public class ParticipantAvailableEvent extends ConferenceSessionParticipantEvent {
    private final List<DomainConferenceMediaChannel> mediaChannels;
    private String sessionId;

    public ParticipantAvailableEvent(String conferenceId, String participantId, List<DomainConferenceMediaChannel> mediaChannels, String sessionId) {
        super(conferenceId, participantId);
        this.sessionId = sessionId;
        // Copies into a fresh list, so a null argument gives an empty list and the getter never
        // returns null.
        this.mediaChannels = new ArrayList<>();
        if (mediaChannels != null) {
            this.mediaChannels.addAll(mediaChannels);
        }
    }

    public List<DomainConferenceMediaChannel> getMediaChannels() {
        return mediaChannels;
    }

    public String getSessionId() {
        return sessionId;
    }
}
