/*
 * Builds a set-type IQ that returns the given group members to the plain Member role, using the
 * same changeroles element as promotion.
 */
package com.elvavo.channel.packet.groupchat;

import com.google.common.collect.Sets;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoIdentity;

import java.util.Collection;
import java.util.Set;

import org.jivesoftware.smack.packet.IQ;

public class RemoveAdminRequest extends ElvavoIQ {
	private Set<ElvavoChatMember> members = Sets.newHashSet();
	private ElvavoIdentity userIdentity = null;
	private String mGroupId;

	public RemoveAdminRequest(String groupId) {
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
			// The role is set on the member objects themselves while the XML is built, so they
			// stay Member afterwards. This role value is what makes the shared element mean a
			// demotion.
			member.setRole(ElvavoChatMember.Role.Member);
			buf.append(member.toXML());
		}
		buf.append("</changeroles>");
		
		return buf.toString();
	}
}
