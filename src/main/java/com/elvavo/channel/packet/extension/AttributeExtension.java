/*
 * Represents one attribute element with no namespace. The name attribute holds the attribute's
 * name and the escaped element text holds its value. It is built either from a name and value pair
 * or by parsing.
 */
package com.elvavo.channel.packet.extension;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AttributeExtension extends SimpleElvavoExtension {
    /**
     * Null namespace: the element takes no namespace of its own.
     */
    private static final String namespace = null;

    /**
     * The name goes into the name attribute and the value becomes the body, so ("age", "30") gives
     * an attribute element with name age and text 30.
     */
    public AttributeExtension(String name, String value) {
        super(name, value);
    }

    public AttributeExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    protected String getAttributeName() {
        return "name";
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    /**
     * Returns the name attribute; the attribute's value is read through getValue.
     */
    public String getAttribute() {
        return getAttributeValue();
    }

    @Override
    public String getElementName() {
        return "attribute";
    }
}
