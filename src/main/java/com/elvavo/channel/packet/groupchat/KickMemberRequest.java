/*
 * Builds a set-type IQ that removes the given members from a group. It is written as a kick
 * element with the requester identity, if set, followed by each member.
 */
package com.elvavo.channel.packet.groupchat;

import com.google.common.collect.Sets;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoIdentity;

import java.util.Collection;
import java.util.Set;

import org.jivesoftware.smack.packet.IQ;

public class KickMemberRequest extends ElvavoIQ {
	/**
	 * Members from all addMembers calls are merged here. The hash set drops duplicates by equals
	 * and gives no fixed output order.
	 */
	private Set<ElvavoChatMember> members = Sets.newHashSet();
	private ElvavoIdentity userIdentity = null;
	private String mGroupId;

	public KickMemberRequest(String groupId) {
		setType(IQ.Type.SET);
		this.mGroupId = groupId;
	}
	
	public void addMembers(Collection<ElvavoChatMember> members) {
		this.members.addAll(members);
	}
	
	public void setUserIdentity(ElvavoIdentity identity) {
		this.userIdentity = identity;
	}
		
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<kick id=\"").append(this.mGroupId).append("\" xmlns=\"urn:elvavo:group\">");
		
		// Without an identity, only the member entries are sent.
		if (userIdentity != null) {
			buf.append(userIdentity.toXML());
		}
		
		for (ElvavoChatMember member : members) {
			buf.append(member.toXML());
		}
		buf.append("</kick>");
				
		return buf.toString();
	}
}
