/*
 * Builds an IQ that asks which groups the user belongs to, sent as an empty membership element in
 * the group namespace.
 */
package com.elvavo.channel.packet.groupchat;

import com.elvavo.channel.packet.ElvavoIQ;

public class MembershipRequest extends ElvavoIQ {

	public MembershipRequest() {
		super();
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<membership xmlns=\"urn:elvavo:group\" />");
		return buf.toString();
	}
}
