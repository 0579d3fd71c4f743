/*
 * Reads a status element with no namespace or attribute from a parser and exposes its unescaped
 * text through getStatus.
 */
package com.elvavo.channel.packet.extension;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StatusExtension extends SimpleElvavoExtension {
    private static final String namespace = null;

    /**
     * The only constructor takes a parser, so instances come from incoming XML.
     */
    public StatusExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    protected String getAttributeName() {
        return null;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    public String getStatus() {
        return getValue();
    }

    @Override
    public String getElementName() {
        return "status";
    }
}
