/*
 * Holds the management-error element of the jabber:iq:elvavo:management namespace as an integer
 * code and an optional name. Parsing goes through the base class, and parseElement takes the two
 * attributes from elements with this name. toXML writes the same element back as an empty element.
 */
package com.elvavo.channel.packet.extension;

import java.io.IOException;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The management-error element of an error reply: the code and name of the ElvavoError.
 */
public class ElvavoManagementError extends BaseElvavoExtension {
    /**
     * Zero unless a parsable code attribute was seen.
     */
    private int code;
    private String name;

    public ElvavoManagementError() {
    }

    public ElvavoManagementError(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        // The name match ignores case; elements with any other name leave both fields untouched.
        if (getElementName().equalsIgnoreCase(elementName)) {
            String codeValue = parser.getAttributeValue(null, "code");
            if (codeValue != null) {
                try {
                    // Trimmed, so " 404 " gives 404; text such as "abc" is ignored and code keeps
                    // its value, 0 on a new object.
                    code = Integer.parseInt(codeValue.trim());
                } catch (NumberFormatException ignore) {
                }
            }
            name = parser.getAttributeValue(null, "name");
        }
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getElementName() {
        return "management-error";
    }

    @Override
    public String getNamespace() {
        return "jabber:iq:elvavo:management";
    }

    @Override
    public CharSequence toXML() {
        // The code is written every time, even 0, and optAttribute drops a null name: code 5 with
        // no name gives an element carrying only xmlns and code="5".
        return new XmlStringBuilder().halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
                .attribute("code", String.valueOf(code)).optAttribute("name", name).closeEmptyElement();
    }
}
