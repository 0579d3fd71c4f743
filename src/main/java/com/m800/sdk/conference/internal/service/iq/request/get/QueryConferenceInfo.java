/*
 * Get-request body asking for a conference's current info by jid; Jackson writes it with "@type"
 * QueryConferenceInfo.
 */
package com.m800.sdk.conference.internal.service.iq.request.get;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.m800.sdk.conference.internal.service.iq.request.ConferenceRequest;

import org.jivesoftware.smack.packet.IQ;

@JsonTypeName("QueryConferenceInfo")
public class QueryConferenceInfo extends ConferenceRequest.Body {

    private final String jid;

    public QueryConferenceInfo(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    @Override
    public IQ.Type getIQType() {
        return IQ.Type.GET;
    }
}
