/*
 * Collects an ongoing conference's address, port, protocol, region, thread, session id and media
 * set. Each value is the text of a child element of the same name, and unknown children are
 * ignored. A field stays at its Java default, null or 0 for port, when its element is absent.
 */
package com.m800.sdk.conference.internal.service.extension;

import com.m800.sdk.call.IM800CallSession;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Ongoing conference details in urn:elvavo:callinfo, read from child elements. It is parse-only,
 * since toXML returns null.
 */
public class OngoingConference extends BaseElvavoExtension {

    private String address;
    private int port;
    private String sessionId;
    private String protocol;
    private String region;
    private String thread;

    /**
     * Null until a <media> child is parsed; after that it always contains AUDIO.
     */
    private Set<IM800CallSession.Media> media;

    @Override
    protected void parseElement(String tagName, XmlPullParser parser) throws XmlPullParserException, IOException {
        if ("address".equals(tagName)) {
            address = PacketParserUtils.parseElementText(parser);
        } else if ("port".equals(tagName)) {
            try {
                // Integer.valueOf throws NumberFormatException for non-numeric or null text, and
                // that is caught, so the port keeps its previous value, 0 if never set.
                port = Integer.valueOf(PacketParserUtils.parseElementText(parser));
            } catch (NumberFormatException ex) {

            }
        } else if ("protocol".equals(tagName)) {
            protocol = PacketParserUtils.parseElementText(parser);
        } else if ("media".equals(tagName)) {
            String mediaStr = PacketParserUtils.parseElementText(parser);
            // Only the exact text "audio|video" adds VIDEO; any other text, such as "video|audio"
            // or "video" alone, gives audio only.
            if ("audio|video".equals(mediaStr)) {
                media = EnumSet.of(IM800CallSession.Media.AUDIO, IM800CallSession.Media.VIDEO);
            } else {
                media = EnumSet.of(IM800CallSession.Media.AUDIO);
            }
        } else if ("region".equals(tagName)) {
            region = PacketParserUtils.parseElementText(parser);
        } else if ("thread".equals(tagName)) {
            thread = PacketParserUtils.parseElementText(parser);
        } else if ("sessionId".equals(tagName)) {
            sessionId = PacketParserUtils.parseElementText(parser);
        }
    }

    public String getAddress() {
        return address;
    }

    public String getProtocol() {
        return protocol;
    }

    public Set<IM800CallSession.Media> getMedia() {
        return media;
    }

    public String getRegion() {
        return region;
    }

    public int getPort() {
        return port;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getThread() {
        return thread;
    }

    @Override
    public CharSequence toXML() {
        return null;
    }

    @Override
    public String getNamespace() {
        return "urn:elvavo:callinfo";
    }

    @Override
    public String getElementName() {
        return "ongoingConference";
    }

}
