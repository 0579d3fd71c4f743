package com.m800.sdk.conference.internal.service.iq.request;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.conference.internal.service.extension.OngoingConference;
import com.elvavo.channel.packet.ElvavoIQ;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Set;

/**
 * Server push telling the user about a conference in progress: its room, the SBC to reach it and
 * the media in use. Read from an ongoingConference element by parseState.
 */
public class OngoingConferenceRequest extends ElvavoIQ {

    private final OngoingConference conference = new OngoingConference();

    public void parseState(XmlPullParser parser) throws XmlPullParserException, IOException {
        conference.parseXML(parser);
    }

    /**
     * @return the conference room, from the thread element.
     */
    public String getGroupId() {
        return conference.getThread();
    }

    public String getRegion() {
        return conference.getRegion();
    }

    /**
     * @return the conference session id.
     */
    public String getSessionId() {
        return conference.getSessionId();
    }

    /**
     * @return the SBC host.
     */
    public String getAddress() {
        return conference.getAddress();
    }

    /**
     * @return the SBC port.
     */
    public int getPort() {
        return conference.getPort();
    }

    /**
     * @return the SBC protocol.
     */
    public String getProtocol() {
        return conference.getProtocol();
    }

    public Set<IM800CallSession.Media> getMedia() {
        return conference.getMedia();
    }
}
