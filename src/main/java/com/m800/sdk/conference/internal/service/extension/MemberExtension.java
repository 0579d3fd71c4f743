/*
 * Receive-only <member> element under jabber:client that records the jid attribute and, when
 * present, a nested <channels> child parsed into a ChannelsExtension. The constructor is
 * protected, so ConferenceExtensionProvider in this package creates instances and drops any
 * without a jid.
 */
package com.m800.sdk.conference.internal.service.extension;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MemberExtension extends BaseElvavoExtension {

    private String jid;
    private ChannelsExtension channels;

    protected MemberExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    protected void parseElement(String tagName, XmlPullParser parser) throws XmlPullParserException, IOException {
        // Matches the member tag ignoring case, unlike the case-sensitive "channels" check below.
        if (getElementName().equalsIgnoreCase(tagName)) {
            jid = parser.getAttributeValue(null, "jid");
        } else if ("channels".equals(tagName)) {
            // Hands the parser to ChannelsExtension, which reads the whole <channels> subtree.
            channels = new ChannelsExtension(parser);
        }
    }

    public String getJid() {
        return jid;
    }

    public ChannelsExtension getChannels() {
        return channels;
    }

    @Override
    public CharSequence toXML() {
        return null;
    }

    @Override
    public String getElementName() {
        return "member";
    }

    @Override
    public String getNamespace() {
        return "jabber:client";
    }
}
