/*
 * Wraps a GroupLeave element in a set-type IQ whose body is that element's XML; groupLeave must be
 * non-null when serialized.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.packet.element.GroupLeave;

import org.jivesoftware.smack.packet.IQ;

public class LeaveGroupRequest extends ElvavoIQ {

    private GroupLeave groupLeave;

    public LeaveGroupRequest(GroupLeave groupLeave) {
        setType(IQ.Type.SET);
        this.groupLeave = groupLeave;
    }

    @Override
    public String getChildElementXML() {
        return groupLeave.toXML().toString();
    }
}
