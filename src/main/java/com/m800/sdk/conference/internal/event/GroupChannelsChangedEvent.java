/*
 * Group event carrying a copy of a group's channel list.
 */
package com.m800.sdk.conference.internal.event;

import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;

import java.util.ArrayList;
import java.util.List;

public class GroupChannelsChangedEvent extends ConferenceGroupEvent {
    private List<DomainConferenceMediaChannel> channels = new ArrayList<>();

    public GroupChannelsChangedEvent(String groupId, List<DomainConferenceMediaChannel> channels) {
        super(groupId);
        // Copies into the field's own list, and a null argument throws here; getChannels returns
        // that list directly, not a read-only view.
        this.channels.addAll(channels);
    }

    public List<DomainConferenceMediaChannel> getChannels() {
        return channels;
    }
}
