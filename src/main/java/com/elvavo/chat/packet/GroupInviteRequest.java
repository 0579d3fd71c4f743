/*
 * Wraps a GroupInvite element in a set-type IQ whose body is that element's XML, so the invite
 * must be non-null when serialized.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.packet.element.GroupInvite;

import org.jivesoftware.smack.packet.IQ;

public class GroupInviteRequest extends ElvavoIQ {

    private GroupInvite invite;

    public GroupInviteRequest(GroupInvite invite) {
        setType(IQ.Type.SET);
        this.invite = invite;
    }

    @Override
    public String getChildElementXML() {
        return invite.toXML().toString();
    }
}
