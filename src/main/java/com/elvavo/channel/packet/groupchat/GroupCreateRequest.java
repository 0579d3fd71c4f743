/*
 * Builds a set-type IQ that asks for a new chat group to be created. The group object is made in
 * the constructor and filled through addMember, addProperty and setSubject. It is then written
 * inside a create element, preceded by the requester identity when one is present.
 */
package com.elvavo.channel.packet.groupchat;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.ElvavoChatGroup;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoIdentity;

import org.jivesoftware.smack.packet.IQ;

public class GroupCreateRequest extends ElvavoIQ {
	private ElvavoIdentity userIdentity;
	private ElvavoChatGroup group;

	public GroupCreateRequest() {
		setType(IQ.Type.SET);
		this.group = new ElvavoChatGroup();
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<create xmlns=\"urn:elvavo:group\">");
		if (this.userIdentity != null) {
			buf.append(this.userIdentity.toXML());
		}
		buf.append(this.group.toXML());
		buf.append("</create>");
		return buf.toString();
	}
	
	public void addMember(ElvavoChatMember member) {
		this.group.addMember(member);
	}
	
	public void addProperty(String name, String value) {
		group.addProperty(name, value, null);
	}
	
	public void setSubject(String subject) {
		group.setSubject(subject);
	}
}
