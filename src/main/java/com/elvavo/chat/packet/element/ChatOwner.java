/*
 * Group owner element, parsed and written like a member but under the name "owner". getRole always
 * returns Creator, whatever role attribute was parsed, so toXML never writes a role attribute for
 * it.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.room.ElvavoChatMemberRole;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChatOwner extends ChatMember {

    public ChatOwner() {};

    ChatOwner(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.GROUP_OWNER.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.GROUP_OWNER.getNamespace();
    }

    @Override
    public ElvavoChatMemberRole getRole() {
        return ElvavoChatMemberRole.Creator;
    }
}
