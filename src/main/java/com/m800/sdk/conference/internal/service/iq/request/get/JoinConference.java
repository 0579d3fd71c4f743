/*
 * Get-request body asking to join the conference session named by sessionId; Jackson writes it
 * with "@type" JoinConference.
 */
package com.m800.sdk.conference.internal.service.iq.request.get;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.m800.sdk.conference.internal.service.iq.request.ConferenceRequest;

import org.jivesoftware.smack.packet.IQ;

@JsonTypeName("JoinConference")
public class JoinConference extends ConferenceRequest.Body {

    private final String sessionId;

    public JoinConference(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public IQ.Type getIQType() {
        return IQ.Type.GET;
    }
}
