package com.elvavo.channel.packet.extension;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseElvavoExtension implements ElvavoPacketExtension {

    protected BaseElvavoExtension() {
        // protected constructor
    }

    protected BaseElvavoExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        parseXML(parser);
    }

    protected abstract void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException;

    public void parseXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        String extElementName = getElementName();

        if (!extElementName.equalsIgnoreCase(parser.getName())) {
            return; // not the extension that we wanted to parse
        }

        for (; ; ) {
            int eventType = parser.getEventType();
            String elementName = parser.getName();

            // first parse the current node if it's a START_TAG.
            if (eventType == XmlPullParser.START_TAG) {
                parseElement(elementName, parser);
                eventType = parser.getEventType(); // event type might have changed, so check again
            }

            if (eventType == XmlPullParser.END_TAG && extElementName.equalsIgnoreCase(elementName)) {
                // done parsing this packet extension
                return;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            } else {
                // not the end, so parse next item.
                parser.next();
            }
        }
    }
}
