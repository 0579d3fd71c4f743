package com.elvavo.xmpp;

import com.elvavo.channel.packet.ElvavoIQ;

/**
 * The answer to a LastActivityQuery: the seconds since the contact was last active, -1 when never
 * seen and 0 when online.
 */
public class LastActivityResponse extends ElvavoIQ {
	private long seconds = -1;

	public LastActivityResponse() {
	}

	public void setSeconds(long seconds) {
		this.seconds = seconds;
	}

	public long getLastActivitySeconds() {
		return seconds;
	}

	@Override
	public String getChildElementXML() {
		return "<query xmlns=\"jabber:iq:last\" seconds=\"" + seconds + "\"/>";
	}
}
