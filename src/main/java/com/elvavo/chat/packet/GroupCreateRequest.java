/*
 * Builds the set-type group creation IQ: a create element in the urn:elvavo:group namespace that
 * holds an optional nick followed by the group definition.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.packet.element.ChatGroup;
import com.elvavo.chat.packet.element.Nick;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Create request in the urn:elvavo:group namespace wrapping the group definition.
 */
public class GroupCreateRequest extends ElvavoIQ {

    private ChatGroup group;
    private Nick nick;

    public GroupCreateRequest(ChatGroup group) {
        setType(IQ.Type.SET);
        this.group = group;
    }

    @Override
    public String getChildElementXML() {
        XmlStringBuilder builder = new XmlStringBuilder();

        builder.halfOpenElement("create").xmlnsAttribute("urn:elvavo:group").rightAngelBracket();

        // The nick is written only when present, and always before the group element.
        if (nick != null)
            builder.append(nick.toXML());

        // The group is required and is serialized unconditionally.
        builder.append(group.toXML());

        builder.closeElement("create");

        return builder.toString();
    }
}
