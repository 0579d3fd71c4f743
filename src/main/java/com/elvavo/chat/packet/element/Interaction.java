/*
 * Reads an interaction element that wraps a message. The element's with attribute gives a room id,
 * and a nested message element is parsed into a Smack Message whose thread is then set to that
 * room id. It is read-only, since toXML returns null. The interaction tag has to be handled before
 * the nested message, so that roomId is already set when the thread is assigned.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.Log;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Interaction extends BaseElvavoExtension {

    private static final String DEBUG_TAG = Interaction.class.getSimpleName();

    private String roomId;
    private Message message;

    public Interaction(XmlPullParser p) throws XmlPullParserException, IOException {
        super(p);
    }

    @Override
    public String getElementName() {
        return MessageElementType.INTERACTION.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.INTERACTION.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        return null;
    }

    @Override
    protected void parseElement(String tag, XmlPullParser p)
            throws XmlPullParserException, IOException {

        // Tag names are compared case-insensitively, so "INTERACTION" and "Message" match as well.
        if (tag.equalsIgnoreCase(MessageElementType.INTERACTION.getName())) {
            roomId = p.getAttributeValue(null, "with");
        } else if (tag.equalsIgnoreCase("message")) {
            try {
                // Any failure here is only logged at debug level, and message keeps its earlier
                // value, which is null if nothing was parsed.
                message = PacketParserUtils.parseMessage(p);
                // If the element had no with attribute, roomId is null and the thread is set to
                // null.
                message.setThread(roomId);
            } catch (Exception e) {
                Log.d(DEBUG_TAG, "Failed to parse message", e);
            }
        }
    }

}
