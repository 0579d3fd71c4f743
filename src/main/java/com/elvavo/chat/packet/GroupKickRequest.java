/*
 * Wraps a GroupKick element in a set-type IQ whose body is that element's XML; the kick must be
 * non-null when serialized.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.packet.element.GroupKick;

import org.jivesoftware.smack.packet.IQ;

public class GroupKickRequest extends ElvavoIQ {

    private GroupKick kick;

    public GroupKickRequest(GroupKick kick) {
        setType(IQ.Type.SET);
        this.kick = kick;
    }

    @Override
    public String getChildElementXML() {
        return kick.toXML().toString();
    }
}
