/*
 * Carries an identity, made of an id, a chat type and a display name, as a message extension that
 * can be written to XML and read back. toXML puts the id and type in attributes and the escaped
 * display name in the element text. parseElement reads the same attributes and text back through
 * the setters. The type is held as an ElvavoChatType, so the string attribute is converted
 * whenever it is set.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.Log;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.IOException;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ElvavoIdentity extends BaseElvavoExtension {

    private static final String DEBUG_TAG = ElvavoIdentity.class.getSimpleName();

    private String id;
    private ElvavoChatType type;
    private String displayName;

    public ElvavoIdentity() {
    }

    public ElvavoIdentity(XmlPullParser p) throws XmlPullParserException, IOException {
        super(p);
    }

    @Override
    public String getElementName() {
        return MessageElementType.ELVAVO_IDENTITY.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.ELVAVO_IDENTITY.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        return new XmlStringBuilder()
                .halfOpenElement(getElementName())
                .xmlnsAttribute(getNamespace())
                .attribute("id", getId())
                .attribute("type", getType())
                .rightAngelBracket()
                .escape(getDisplayName())
                .closeElement(getElementName());
    }

    @Override
    protected void parseElement(String tag, XmlPullParser p)
            throws XmlPullParserException, IOException {

        // Only the identity element's own tag fills fields; any other tag is just logged at error
        // level and sets nothing.
        if (this.getElementName().equalsIgnoreCase(tag)) {
            setId(p.getAttributeValue(null, "id"));
            setType(p.getAttributeValue(null, "type"));
            // nextText consumes the element text and moves the parser off the start tag, so it
            // must come after both attribute reads, which need the parser still on the start tag.
            setDisplayName(ElvavoStringUtils.unescapeXml(p.nextText()));
        } else {
            Log.e(DEBUG_TAG, "Not supported xml tag:" + tag);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ElvavoChatType getType() {
        return type;
    }

    /**
     * The name must match a ElvavoChatType constant exactly, case included.
     */
    public void setType(String type) {
        // A missing attribute passes null, and Enum.valueOf then throws NullPointerException; an
        // unmatched name throws IllegalArgumentException. Neither is caught in parseElement.
        this.type = ElvavoChatType.valueOf(type);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
