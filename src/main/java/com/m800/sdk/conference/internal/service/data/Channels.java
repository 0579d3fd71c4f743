/*
 * Holds the JSON "channel" array as raw Channel entries and turns it into domain media channels.
 * getMediaChannels maps each entry's type and direction strings through the domain enums' fromName
 * and drops any entry where either lookup yields null. It can then add a NONE-direction channel
 * for every media type that has no entry yet.
 */
package com.m800.sdk.conference.internal.service.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaDirection;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaType;

import java.util.ArrayList;
import java.util.List;

public class Channels {
    /**
     * Null until Jackson sees a "channel" key, and getMediaChannels treats that as no channels at
     * all.
     */
    private List<Channel> mChannels;

    public Channels() {
    }

    public List<Channel> getChannels() {
        return mChannels;
    }

    @JsonProperty("channel")
    public void setChannels(List<Channel> channels) {
        mChannels = channels;
    }

    /**
     * JsonIgnore keeps this converter out of JSON binding. A null channel list returns an empty
     * list even when populateMissingChannel is true, so filling only happens once a list was
     * received.
     */
    @JsonIgnore
    public List<DomainConferenceMediaChannel> getMediaChannels(boolean populateMissingChannel) {
        List<DomainConferenceMediaChannel> medias = new ArrayList<>();

        // Create media channels based on the 'channels' field
        if (mChannels != null) {
            for (Channel channel : mChannels) {
                DomainConferenceMediaType type = DomainConferenceMediaType.fromName(channel.getType());
                DomainConferenceMediaDirection direction = DomainConferenceMediaDirection.fromName(channel.getDirection());
                // An entry with an unknown or absent type or direction is skipped rather than
                // failing the whole list; duplicates of one type are all kept.
                if (type != null && direction != null) {
                    medias.add(new DomainConferenceMediaChannel(type, direction));
                }
            }

            // Generate the missing media channels if needed
            if (populateMissingChannel) {
                for (DomainConferenceMediaType type :  DomainConferenceMediaType.values()) {
                    boolean hasChannel = false;
                    for (DomainConferenceMediaChannel channel : medias) {
                        if (channel.getType() == type) {
                            hasChannel = true;
                        }
                    }

                    // If the media channel doesn't exist, add a media channel with direction NONE
                    if (!hasChannel) {
                        // Example: with two media types and one parsed channel of the first type,
                        // only the second type gets a NONE channel, which gives two entries in
                        // all.
                        medias.add(new DomainConferenceMediaChannel(type, DomainConferenceMediaDirection.NONE));
                    }
                }
            }
        }

        return medias;
    }
}
