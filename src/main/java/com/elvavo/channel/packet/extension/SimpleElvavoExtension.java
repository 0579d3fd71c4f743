/*
 * Base class for extensions made of one element with at most one attribute and a text body.
 * Subclasses supply the element name, namespace and attribute name. toXML writes the attribute and
 * either the body or a self-closing element. parseElement reads the same attribute and body back
 * when the parser is on this class's own element. escapeValue decides both whether the body is
 * escaped on output and whether it is unescaped on input.
 */
package com.elvavo.channel.packet.extension;

import com.elvavo.utils.ElvavoStringUtils;

import java.io.IOException;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SimpleElvavoExtension extends BaseElvavoExtension {
    /**
     * No initializer, so a value stored while super(parser) parses is not reset afterwards.
     */
    private String attributeValue;
    private String value;

    protected SimpleElvavoExtension(String attributeValue, String value) {
        setAttributeValue(attributeValue);
        setValue(value);
    }

    protected SimpleElvavoExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder builder = new XmlStringBuilder().halfOpenElement(getElementName()).xmlnsAttribute(getNamespace());

        String elementName = getElementName();

        // getElementName is called again here; the attribute is added only when it is neither null
        // nor empty.
        if (elementName != null && !elementName.isEmpty()) {
            builder.optAttribute(getAttributeName(), getAttributeValue());
        }

        // A null or empty value gives a self-closing element, so "" and null produce the same XML.
        if (value != null && !value.isEmpty()) {
            builder.rightAngelBracket();
            if (escapeValue()) {
                // Escaping turns text such as a<b into a&lt;b.
                builder.escape(value);
            } else {
                builder.append((CharSequence) value);
            }
            builder.closeElement(getElementName());
        } else {
            builder.closeEmptyElement();
        }

        return builder;
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        // Nested elements with other names are ignored, so only this element's attribute and text
        // are taken.
        if (getElementName().equalsIgnoreCase(elementName)) {
            if (getAttributeName() != null) {
                setAttributeValue(parser.getAttributeValue(null, getAttributeName()));
            }

            String content = PacketParserUtils.parseElementText(parser);

            if (escapeValue()) {
                // Unescaping mirrors the escaping in toXML, so a value round-trips unchanged.
                setValue(ElvavoStringUtils.unescapeXml(content));
            } else {
                setValue(content);
            }
        }
    }

    protected abstract String getAttributeName();

    public String getAttributeValue() {
        return attributeValue;
    }

    private void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    public String getValue() {
        return value;
    }

    /**
     * Protected so that a subclass can redirect stored values, as SimpleElvavoJsonExtension does.
     */
    protected void setValue(String value) {
        this.value = value;
    }

    /**
     * Default true; overriding it changes both toXML and parseElement.
     */
    protected boolean escapeValue() {
        return true;
    }
}
