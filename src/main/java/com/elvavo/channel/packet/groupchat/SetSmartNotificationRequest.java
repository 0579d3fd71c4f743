/*
 * Builds an IQ that sets the user-scoped smart-notification property of one group to the given
 * status string, and logs the XML it produces.
 */
package com.elvavo.channel.packet.groupchat;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;

public class SetSmartNotificationRequest extends ElvavoIQ{

	private String mGroupId;
	private String mStatus;
	
	public SetSmartNotificationRequest(String groupId, String status) {
		super();
		this.mGroupId = groupId;
		this.mStatus = status;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		// Uses the same properties layout as the notification sound request; only the property
		// name differs.
		buf.append("<properties id=\"").append(this.mGroupId).append("\" xmlns=\"urn:elvavo:group\">")
		.append("<property name=\"smart-notification\" scope=\"user\" value=\"").append(this.mStatus).append("\" />")
		.append("</properties>");
		
		Log.i("Set Smart Notification Request: " + buf.toString());
		
		return buf.toString();
	}
}
