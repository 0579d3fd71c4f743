/*
 * Represents a profile element holding one attribute child for each user profile attribute. It is
 * built from a UserProfile, turning each MUMSAttribute into an AttributeExtension. It can also be
 * parsed, when each nested attribute start tag is handed to a new AttributeExtension that reads
 * through its own end tag. toXML writes the collected children inside the profile element.
 */
package com.elvavo.channel.packet.extension;

import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.type.UserProfile;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserProfileExtension extends BaseElvavoExtension {

    /**
     * This initializer runs after the superclass constructor, which is why the parsing constructor
     * calls parseXML itself instead of passing the parser to super.
     */
    private Set<AttributeExtension> attributes = new HashSet<AttributeExtension>();

    public UserProfileExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        super();
        parseXML(parser);
    }

    public UserProfileExtension(UserProfile userProfile) {
        super();
        // Each profile attribute becomes an attribute child, with its name in the name attribute
        // and its value as the body.
        for (MUMSAttribute attribute : userProfile.getAttributes()) {
            addAttribute(new AttributeExtension(attribute.getName(), attribute.getValue()));
        }
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        // The profile start tag also arrives here and is skipped. A new AttributeExtension
        // consumes its element up to the end tag, and the base loop then moves on.
        if ("attribute".equalsIgnoreCase(parser.getName())) {
            addAttribute(new AttributeExtension(parser));
        }
    }

    @Override
    public String getElementName() {
        return "profile";
    }

    @Override
    public String getNamespace() {
        return "";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder builder = new XmlStringBuilder().halfOpenElement(getElementName()).xmlnsAttribute(getNamespace()).rightAngelBracket();
        // HashSet order is unspecified, so the children may come out in a different order than
        // they were added or parsed.
        for (AttributeExtension attribute : getAttributes()) {
            builder.append(attribute.toXML());
        }
        return builder.closeElement(getElementName());
    }

    private void addAttribute(AttributeExtension attribute) {
        attributes.add(attribute);
    }

    /**
     * Returns the live set, so changes by callers show up in later toXML output.
     */
    public Set<AttributeExtension> getAttributes() {
        return attributes;
    }
}
