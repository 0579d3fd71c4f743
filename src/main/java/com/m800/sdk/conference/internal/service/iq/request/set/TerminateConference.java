/*
 * Set-request body, written with "@type" TerminateConference, that names by jid the conference to
 * end.
 */
package com.m800.sdk.conference.internal.service.iq.request.set;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.m800.sdk.conference.internal.service.iq.request.ConferenceRequest;

import org.jivesoftware.smack.packet.IQ;

@JsonTypeName("TerminateConference")
public class TerminateConference extends ConferenceRequest.Body {

    private final String jid;

    public TerminateConference(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    @Override
    public IQ.Type getIQType() {
        return IQ.Type.SET;
    }
}
