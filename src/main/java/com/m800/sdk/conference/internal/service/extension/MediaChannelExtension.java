/*
 * Wraps one domain media channel as a <channel> element with type and direction attributes. It is
 * either built from an existing DomainConferenceMediaChannel for sending or parsed from XML. When
 * parsing, both attributes must map through the enums' fromName or parsing fails. toXML writes the
 * enum names back through getName.
 */
package com.m800.sdk.conference.internal.service.extension;

import com.m800.sdk.conference.internal.model.DomainConferenceMediaChannel;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaDirection;
import com.m800.sdk.conference.internal.model.DomainConferenceMediaType;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;

import java.io.IOException;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaChannelExtension extends BaseElvavoExtension {

    /**
     * Set by the sending constructor or by a successful parse; toXML and
     * ChannelsExtension.getMediaChannels read it without a null check.
     */
    private DomainConferenceMediaChannel channel;

    public MediaChannelExtension(DomainConferenceMediaChannel channel) {
        this.channel = channel;
    }

    public MediaChannelExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    protected void parseElement(String tagName, XmlPullParser parser) throws XmlPullParserException, IOException {
        // Attributes are read only from the element's own start tag; any nested tags are ignored.
        if (getElementName().equals(tagName)) {
            DomainConferenceMediaType type = DomainConferenceMediaType.fromName(parser.getAttributeValue(null, "type"));
            DomainConferenceMediaDirection direction = DomainConferenceMediaDirection.fromName(parser.getAttributeValue(null, "direction"));
            if (type != null && direction != null) {
                channel = new DomainConferenceMediaChannel(type, direction);
            } else {
                // Throwing here ends the enclosing ChannelsExtension parse instead of storing a
                // half-filled channel.
                throw new XmlPullParserException("invalid channel data");
            }
        }
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        // The element is written with an explicit open and close tag and no xmlns attribute.
        xml.halfOpenElement(getElementName())
                .attribute("type", channel.getType().getName())
                .attribute("direction", channel.getDirection().getName());
        xml.rightAngelBracket();
        xml.closeElement(getElementName());

        return xml;
    }

    @Override
    public String getNamespace() {
        return "urn:elvavo:conference";
    }

    @Override
    public String getElementName() {
        return "channel";
    }

    public DomainConferenceMediaChannel getChannel() {
        return channel;
    }
}
