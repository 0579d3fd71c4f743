/*
 * Builds a set-type IQ that makes the given members admins of a group. It is written as a
 * changeroles element with the requester identity, if set, then each member.
 */
package com.elvavo.channel.packet.groupchat;

import com.google.common.collect.Sets;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoIdentity;

import java.util.Collection;
import java.util.Set;

import org.jivesoftware.smack.packet.IQ;

public class PromoteAdminRequest extends ElvavoIQ {
	private Set<ElvavoChatMember> members = Sets.newHashSet();
	private ElvavoIdentity userIdentity = null;
	private String mGroupId;

	public PromoteAdminRequest(String groupId) {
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
		buf.append("<changeroles id=\"").append(this.mGroupId).append("\" xmlns=\"urn:elvavo:group\">");
		
		if (userIdentity != null) {
			buf.append(userIdentity.toXML());
		}
		
		for (ElvavoChatMember member : members) {
			// The role is overwritten on the caller's own member objects before they are
			// serialized. Those members therefore stay marked Admin after the XML is built, and
			// each call sets the role again.
			member.setRole(ElvavoChatMember.Role.Admin);
			buf.append(member.toXML());
		}
		buf.append("</changeroles>");
				
		return buf.toString();
	}
}
