/*
 * Receive-only <session> element under jabber:client whose id attribute becomes the session id.
 * The public no-argument constructor leaves the id null. ConferenceExtensionProvider uses the
 * protected parser constructor and discards results without an id.
 */
package com.m800.sdk.conference.internal.service.extension;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SessionExtension extends BaseElvavoExtension {

    private String sessionId;

    public SessionExtension() {
    }

    protected SessionExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    protected void parseElement(String tagName, XmlPullParser parser) throws XmlPullParserException, IOException {
        // Matches the tag name ignoring case, so the id is still read when the tag differs from
        // "session" only in case.
        if (getElementName().equalsIgnoreCase(tagName)) {
            sessionId = parser.getAttributeValue(null, "id");
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public CharSequence toXML() {
        return null;
    }

    @Override
    public String getElementName() {
        return "session";
    }

    @Override
    public String getNamespace() {
        return "jabber:client";
    }
}
