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
        setType(IQ.Type.b);
        this.group = group;
    }

    @Override
    public String getChildElementXML() {
        XmlStringBuilder builder = new XmlStringBuilder();

        builder.a("create").d("urn:elvavo:group").b();

        // The nick is optional. When present, it comes before the group element.
        if (nick != null)
            builder.b(nick.toXML());

        builder.b(group.toXML());

        builder.c("create");

        return builder.toString();
    }
}
