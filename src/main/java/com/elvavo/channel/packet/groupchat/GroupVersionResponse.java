/*
 * Holds a group version number, which stays at -1 until setGroupVersion supplies a value.
 */
package com.elvavo.channel.packet.groupchat;

import com.elvavo.channel.packet.ElvavoIQ;

public class GroupVersionResponse extends ElvavoIQ {
	private long groupVersion;

	public GroupVersionResponse() {
		this.groupVersion = -1;
	}
	
	public long getGroupVersion() {
		return this.groupVersion;
	}
	
	public void setGroupVersion(long version) {
		this.groupVersion = version;
	}
}
