/*
 * Builds a query IQ that asks for one group's information, identified by the ID passed to
 * setGroupId.
 */
package com.elvavo.channel.packet.groupchat;

import com.elvavo.channel.packet.ElvavoIQ;

public class GroupInfoRequest extends ElvavoIQ {
	private String groupId;

	@Override
	public String getChildElementXML() {
		return "<query id=\"" + this.groupId + "\" xmlns=\"urn:elvavo:group\" />";
	}
	
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
}
