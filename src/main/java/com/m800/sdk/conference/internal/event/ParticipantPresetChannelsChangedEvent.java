/*
 * Group event naming one participant and carrying a copy of that participant's channel list.
 */
package com.m800.sdk.conference.internal.event;

import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;

import java.util.ArrayList;
import java.util.List;

public class ParticipantPresetChannelsChangedEvent extends ConferenceGroupEvent {
    private String participantId;
    private List<DomainConferenceMediaChannel> channels = new ArrayList<>();

    public ParticipantPresetChannelsChangedEvent(String groupId, String participantId, List<DomainConferenceMediaChannel> channels) {
        super(groupId);
        this.participantId = participantId;
        // addAll copies into the field's own list and throws on a null argument; getChannels
        // returns that list itself rather than a read-only view.
        this.channels.addAll(channels);
    }

    public String getParticipantId() {
        return participantId;
    }

    public List<DomainConferenceMediaChannel> getChannels() {
        return channels;
    }
}
