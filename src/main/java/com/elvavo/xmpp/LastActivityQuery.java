/*
 * Builds an XMPP get request whose body is an empty jabber:iq:last query element.
 */
package com.elvavo.xmpp;

import com.elvavo.channel.packet.ElvavoIQ;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks a contact's last activity (jabber:iq:last).
 */
public class LastActivityQuery extends ElvavoIQ {

	public LastActivityQuery() {
		setType(IQ.Type.GET);
	}

	@Override
	public String getChildElementXML() {
		return "<query xmlns=\"jabber:iq:last\"/>";
	}
}
