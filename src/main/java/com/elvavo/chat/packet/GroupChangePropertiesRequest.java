/*
 * Wraps a GroupProperties element in a set-type IQ whose body is that element's XML.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.packet.element.GroupProperties;

import org.jivesoftware.smack.packet.IQ;

public class GroupChangePropertiesRequest extends ElvavoIQ {

    private GroupProperties properties;

    public GroupChangePropertiesRequest(GroupProperties properties) {
        setType(IQ.Type.SET);
        this.properties = properties;
    }

    @Override
    public String getChildElementXML() {
        // The properties must be non-null by the time the IQ is serialized.
        return properties.toXML().toString();
    }
}
