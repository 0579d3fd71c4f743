/*
 * Wraps a GroupChangeRoles element in a set-type IQ whose child XML is that element's own
 * serialization; the roles must be non-null when the IQ is written.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.packet.element.GroupChangeRoles;

import org.jivesoftware.smack.packet.IQ;

public class GroupChangeRoleRequest extends ElvavoIQ {

    private GroupChangeRoles roles;

    public GroupChangeRoleRequest(GroupChangeRoles roles) {
        setType(IQ.Type.SET);
        this.roles = roles;
    }

    @Override
    public String getChildElementXML() {
        return roles.toXML().toString();
    }
}
