package com.elvavo.channel.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * The server's ping, and the client's answer to it: a result with the ping's packet id.
 */
public class ElvavoPingPacket extends ElvavoIQ {

	public ElvavoPingPacket() {
		setType(IQ.Type.RESULT);
	}

	@Override
	public String getChildElementXML() {
		return null;
	}
}
