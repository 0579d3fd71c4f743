/*
 * Builds a set-type IQ for leaving the group whose ID is given at construction.
 */
package com.elvavo.channel.packet.groupchat;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.ElvavoIdentity;

import org.jivesoftware.smack.packet.IQ;

public class LeaveGroupRequest extends ElvavoIQ {
	private ElvavoIdentity identity;
	private String mGroupId;

	public LeaveGroupRequest(String groupId) {
		// This check runs only when Java assertions are enabled.
		assert groupId != null;
		setType(IQ.Type.SET);
		this.mGroupId = groupId;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<leave id=\"").append(this.mGroupId).append("\" xmlns=\"urn:elvavo:group\"");
		// With an identity, the element wraps its XML; otherwise the element is written empty and
		// self-closing.
		if (this.identity != null) {
			buf.append(">");
			buf.append(this.identity.toXML());
			buf.append("</leave>");
		}
		else {
			buf.append(" />");
		}
		return buf.toString();
	}
	
	public void setIdentity(ElvavoIdentity identity) {
		this.identity = identity;
	}
}
