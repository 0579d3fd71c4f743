/*
 * Tracks, for one conference, each participant's media channels keyed by participant id. Every
 * access locks the map, and readers get copies or read-only views rather than the stored lists.
 */
package com.m800.sdk.conference.internal;

import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConferenceSessionParticipantsManager {

    private String conferenceId;

    private final Map<String, List<DomainConferenceMediaChannel>> participantChannels;

    public ConferenceSessionParticipantsManager(String conferenceId) {
        participantChannels = new HashMap<>();
        this.conferenceId = conferenceId;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void putParticipantChannels(String participantId, List<DomainConferenceMediaChannel> channels) {
        // Copies the caller's list so that later changes to it do not reach the stored entry; a
        // null list throws NullPointerException at addAll. Putting an existing participant id
        // replaces its list.
        List<DomainConferenceMediaChannel> channelsCopy = new ArrayList<>();
        channelsCopy.addAll(channels);

        synchronized (participantChannels) {
            participantChannels.put(participantId, channelsCopy);
        }
    }

    public void removeParticipant(String participantId) {
        synchronized (participantChannels) {
            participantChannels.remove(participantId);
        }
    }

    public List<String> getParticipantIds() {
        synchronized (participantChannels) {
            // A snapshot of the ids, so it does not change when participants are added or removed
            // later.
            return new ArrayList<>(participantChannels.keySet());
        }
    }

    public List<DomainConferenceMediaChannel> getParticipantChannels(String participantId) {
        List<DomainConferenceMediaChannel> mediaChannels = null;
        synchronized (participantChannels) {
            if(participantChannels.get(participantId) != null) {
                // Read-only view over the stored copy; an unknown participant id yields null.
                mediaChannels = Collections.unmodifiableList(participantChannels.get(participantId));
            }
        }
        return mediaChannels;
    }
}
