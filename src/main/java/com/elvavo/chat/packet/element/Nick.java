/*
 * Carries a nickname as the value of a simple element with no attribute. The name is stored as
 * given and unescaped only when read back through getNickName.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.SimpleElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Nick extends SimpleElvavoExtension {

    /**
     * Stored as given; getNickName unescapes, so "a&amp;b" comes back as "a&b".
     */
    public Nick(String nickName) {
        super(null, nickName);
    }

    public Nick(XmlPullParser p) throws XmlPullParserException, IOException {
        super(p);
    }

    @Override
    public String getElementName() {
        return MessageElementType.XMPP_NICK.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.XMPP_NICK.getNamespace();
    }

    public String getNickName() {
        // Unescapes on each call instead of once at construction, so getValue still returns the
        // stored, escaped form.
        return ElvavoStringUtils.unescapeXml(getValue());
    }

    @Override
    protected String getAttributeName() {
        return null;
    }
}
