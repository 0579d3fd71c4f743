/*
 * Set-request body, written with "@type" JoinConference's sibling name CreateGroupChannels, that
 * sends a session id together with the channels to give that session.
 */
package com.m800.sdk.conference.internal.service.iq.request.set;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.service.data.Channels;
import com.m800.sdk.conference.internal.service.iq.request.ConferenceRequest;

import org.jivesoftware.smack.packet.IQ;

import java.util.List;

@JsonTypeName("CreateGroupChannels")
public class CreateGroupChannels extends ConferenceRequest.Body {

    private final String sessionId;
    private final Channels channels;

    public CreateGroupChannels(String sessionId, List<DomainConferenceMediaChannel> mediaChannels) {
        this.sessionId = sessionId;
        // Converted once, here, by the shared toChannels into new Channel objects holding name
        // strings, so later changes to the passed list do not reach the request.
        this.channels = toChannels(mediaChannels);
    }

    public String getSessionId() {
        return sessionId;
    }

    public Channels getChannels() {
        return channels;
    }

    @Override
    public IQ.Type getIQType() {
        return IQ.Type.SET;
    }
}
