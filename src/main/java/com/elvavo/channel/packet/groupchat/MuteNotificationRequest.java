/*
 * Builds an IQ that sets the user-scoped notification property of one group to the given sound
 * value, and logs the XML it produces.
 */
package com.elvavo.channel.packet.groupchat;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;

public class MuteNotificationRequest extends ElvavoIQ{

	private String mGroupId;
	private String mSound;
	
	public MuteNotificationRequest(String groupId, String sound) {
		super();
		this.mGroupId = groupId;
		this.mSound = sound;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<properties id=\"").append(this.mGroupId).append("\" xmlns=\"urn:elvavo:group\">")
		.append("<property name=\"notification\" scope=\"user\" value=\"").append(this.mSound).append("\" />")
		.append("</properties>");
		
		// Logs the same text that is returned, at info level.
		Log.i("MUTE: " + buf.toString());
		
		return buf.toString();
	}
}
