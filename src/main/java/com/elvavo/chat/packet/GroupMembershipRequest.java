/*
 * Builds the set-type request for the groups a user belongs to. It is sent to a fixed group
 * service address, uses schema v2 and carries a result set for one page of groups.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.extension.SetExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class GroupMembershipRequest extends ElvavoIQ {

    public enum Schema {
        v1,
        v2
    }

    private Schema schema;
    private SetExtension setExtension;

    public GroupMembershipRequest(int groupCount, String after) {
        setType(IQ.Type.SET);
        setTo("groups.chat.example");
        schema = Schema.v2;
        // groupCount becomes the set's maximum size, and after becomes its after value.
        setExtension = new SetExtension(groupCount);
        setExtension.setAfter(after);
    }

    @Override
    public String getChildElementXML() {
        // Without a set extension the request is a bare membership element that names the schema;
        // otherwise it is the v2 paging element wrapping the set.
        if (setExtension == null) {
            return new XmlStringBuilder().halfOpenElement(ElvavoChatIQType.MEMBERSHIP.getName())
                    .xmlnsAttribute(ElvavoChatIQType.MEMBERSHIP.getNamespace())
                    .attribute("schema", schema).closeEmptyElement().toString();
        }

        // for schema v2 with paging
        return new XmlStringBuilder().halfOpenElement(ElvavoChatIQType.MEMBERSHIP_V2_PAGING.getName())
                .xmlnsAttribute(ElvavoChatIQType.MEMBERSHIP_V2_PAGING.getNamespace())
                .rightAngelBracket()
                .append(setExtension.toXML())
                .closeElement(ElvavoChatIQType.MEMBERSHIP_V2_PAGING.getName())
                .toString();
    }
}
