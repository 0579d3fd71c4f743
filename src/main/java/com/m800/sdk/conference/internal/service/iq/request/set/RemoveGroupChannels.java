/*
 * Set-request body, written with "@type" RemoveGroupChannels, that carries only the sessionId the
 * removal applies to.
 */
package com.m800.sdk.conference.internal.service.iq.request.set;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.m800.sdk.conference.internal.service.iq.request.ConferenceRequest;

import org.jivesoftware.smack.packet.IQ;

@JsonTypeName("RemoveGroupChannels")
public class RemoveGroupChannels extends ConferenceRequest.Body {

    private final String sessionId;

    public RemoveGroupChannels(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public IQ.Type getIQType() {
        return IQ.Type.SET;
    }
}
