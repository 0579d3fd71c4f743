/*
 * Holds a group returned for a group query and can write it back as a query element that carries
 * the group's XML.
 */
package com.elvavo.channel.packet.groupchat;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.ElvavoChatGroup;

public class GroupInfoResponse extends ElvavoIQ {
	private ElvavoChatGroup group;
	private String groupId;
	
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query id=\"").append(this.groupId).append("\" xmlns=\"urn:elvavo:group\">");
		// A group must be set before this is called.
		buf.append(this.group.toXML());
		buf.append("</query>");
		return buf.toString();
	}

	public void setGroup(ElvavoChatGroup group) {
		this.group = group;
	}

	public ElvavoChatGroup getGroup() {
		return this.group;
	}
}
