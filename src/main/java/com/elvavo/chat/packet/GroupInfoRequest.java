/*
 * Builds a group info query as one empty element carrying the group id; this class sets no IQ type
 * of its own.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class GroupInfoRequest extends ElvavoIQ {

    private String groupId;

    public GroupInfoRequest(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public String getChildElementXML() {
        return new XmlStringBuilder()
               .halfOpenElement(ElvavoChatIQType.GROUP_QUERY.getName())
               .xmlnsAttribute(ElvavoChatIQType.GROUP_QUERY.getNamespace())
               .attribute("id", groupId)
               .closeEmptyElement().toString();
    }
}
