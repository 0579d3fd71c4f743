/*
 * Parses conference IQ payloads for the connection. It registers itself for three element and
 * namespace pairs. When called, it builds either an OngoingConferenceRequest or a generic
 * ElvavoResponse from the element the parser is on.
 */
package com.m800.sdk.conference.internal.service;

import com.m800.sdk.conference.internal.service.iq.request.OngoingConferenceRequest;
import com.elvavo.channel.packet.ElvavoResponse;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ConferenceIQProvider implements IQProvider {

    /**
     * The same instance handles all three pairs, so parseIQ has to tell them apart by element name
     * alone.
     */
    public void register(MimsService mimsService) {
        mimsService.registerProvider("elvavo-response", "urn:elvavo:conference", this);
        mimsService.registerProvider("response", "urn:elvavo:conference", this);
        mimsService.registerProvider("ongoingConference", "urn:elvavo:callinfo", this);
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // Only ongoingConference gets its own packet type. Both response element names are parsed
        // as a generic ElvavoResponse.
        if (parser.getName().equals("ongoingConference")) {
            OngoingConferenceRequest request = new OngoingConferenceRequest();
            request.parseState(parser);
            return request;
        }
        ElvavoResponse iq = new ElvavoResponse();
        iq.parseXml(parser);
        return iq;
    }
}
