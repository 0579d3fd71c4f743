/*
 * Reads the joined notification in the generic namespace, which shares the name "joined" with the
 * group notification. getJid returns getAttributeValue, the base class value for the attribute
 * named by getAttributeName, here "address".
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.SimpleElvavoJsonExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomJoined extends SimpleElvavoJsonExtension {

    public CustomJoined(final XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.CUSTOM_JOINED.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.CUSTOM_JOINED.getNamespace();
    }

    public String getJid() {
        return getAttributeValue();
    }

    @Override
    protected String getAttributeName() {
        return "address";
    }
}
