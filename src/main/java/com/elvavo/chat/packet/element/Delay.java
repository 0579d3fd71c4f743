/*
 * Reads a delay element, whose only value is the stamp attribute chosen by getAttributeName.
 * getStamp hands that value back as the raw string, unparsed, so callers must convert it to a date
 * themselves.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.SimpleElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Delay extends SimpleElvavoExtension {

    public Delay(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.XMPP_DELAY.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.XMPP_DELAY.getNamespace();
    }

    public String getStamp() {
        return this.getAttributeValue();
    }

    @Override
    protected String getAttributeName() {
        return "stamp";
    }
}
