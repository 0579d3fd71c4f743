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

    /**
     * groupCount is the page size and after is the paging cursor. Instances built here always use
     * schema v2.
     */
    public GroupMembershipRequest(int groupCount, String after) {
        setType(IQ.Type.b);
        setTo("groups.chat.example");
        schema = Schema.v2;
        setExtension = new SetExtension(groupCount);
        setExtension.setAfter(after);
    }

    @Override
    public String getChildElementXML() {
        // Without a set extension, only the membership element with a schema attribute is sent.
        // Otherwise the paging form below is used.
        if (setExtension == null) {
            return new XmlStringBuilder().a(ElvavoChatIQType.MEMBERSHIP.getName())
                    .d(ElvavoChatIQType.MEMBERSHIP.getNamespace())
                    .b("schema", schema).a().toString();
        }

        // for schema v2 with paging
        return new XmlStringBuilder().a(ElvavoChatIQType.MEMBERSHIP_V2_PAGING.getName())
                .d(ElvavoChatIQType.MEMBERSHIP_V2_PAGING.getNamespace())
                .b()
                .b(setExtension.toXML())
                .c(ElvavoChatIQType.MEMBERSHIP_V2_PAGING.getName())
                .toString();
    }
}
