/*
 * Builds a set-type IQ inviting members into the group whose ID is set. It is written as an invite
 * element that lists the requester identity first, if any, then each member's XML.
 */
package com.elvavo.channel.packet.groupchat;

import com.google.common.collect.Sets;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoIdentity;

import java.util.Set;

import org.jivesoftware.smack.packet.IQ;

public class InviteUserRequest extends ElvavoIQ {
	private String mGroupId;
	/**
	 * As a hash set, this drops duplicates by the member's equals, and the output order is not
	 * guaranteed to follow insertion order.
	 */
	private final Set<ElvavoChatMember> mMembers = Sets.newHashSet();
	private ElvavoIdentity userIdentity = null;
	
	public InviteUserRequest() {
		setType(IQ.Type.SET);	
	}
	
	public void setGroupId(String groupId) {
		this.mGroupId = groupId;
	}
	
	/**
	 * Adds to the members from earlier calls rather than replacing them.
	 */
	public void addMembers(Set<ElvavoChatMember> members) {
		this.mMembers.addAll(members);
	}
	
	public void setUserIdentity(ElvavoIdentity identity) {
		this.userIdentity = identity;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<invite id=\"").append(this.mGroupId).append("\" xmlns=\"urn:elvavo:group\">");
		if (this.userIdentity != null) {
			buf.append(this.userIdentity.toXML());
		}
		for (ElvavoChatMember member : this.mMembers) {
			buf.append(member.toXML());
		}
		buf.append("</invite>");
		return buf.toString();
	}
}
