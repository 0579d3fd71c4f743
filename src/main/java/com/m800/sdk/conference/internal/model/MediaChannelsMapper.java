/*
 * Converts whole lists of media channels between the internal and public forms, element by
 * element, through DomainConferenceMediaChannel. A null list maps to null. Otherwise a new list is
 * returned.
 */
package com.m800.sdk.conference.internal.model;

import com.m800.sdk.conference.M800ConferenceMediaChannel;

import java.util.ArrayList;
import java.util.List;

public class MediaChannelsMapper {

    public List<M800ConferenceMediaChannel> toM800ConferenceMediaChannels(List<DomainConferenceMediaChannel> domainConferenceMediaChannels) {
        if (domainConferenceMediaChannels == null) {
            return null;
        }
        List<M800ConferenceMediaChannel> m800ConferenceMediaChannels = new ArrayList<>();
        for (DomainConferenceMediaChannel domainConferenceMediaChannel : domainConferenceMediaChannels) {
            // Channels with no public form, such as VIDEO or NONE, are left out, so the result can
            // be shorter than the input. The element added comes from a second conversion, not the
            // one tested.
            if (domainConferenceMediaChannel.toM800ConferenceMediaChannel() != null) {
                m800ConferenceMediaChannels.add(domainConferenceMediaChannel.toM800ConferenceMediaChannel());
            }
        }
        return m800ConferenceMediaChannels;
    }

    /**
     * Adds one converted channel per input element with no filtering, so the two lists have the
     * same size.
     */
    public List<DomainConferenceMediaChannel> toDomainConferenceMediaChannels(List<M800ConferenceMediaChannel> m800ConferenceMediaChannels) {
        if (m800ConferenceMediaChannels == null) {
            return null;
        }
        List<DomainConferenceMediaChannel> domainConferenceMediaChannels = new ArrayList<>();
        for (M800ConferenceMediaChannel m800ConferenceMediaChannel : m800ConferenceMediaChannels) {
            domainConferenceMediaChannels.add(new DomainConferenceMediaChannel(m800ConferenceMediaChannel));
        }
        return domainConferenceMediaChannels;
    }
}
