/*
 * Builds a get IQ whose child asks the server to fetch stored offline messages; the fixed XML is
 * logged at debug level each time it is rendered.
 */
package com.elvavo.channel.packet;

import com.elvavo.Log;

import org.jivesoftware.smack.packet.IQ;

public class ElvavoOfflineFetchRequest extends ElvavoIQ {

	public ElvavoOfflineFetchRequest() {
		setType(IQ.Type.GET);
	}
	
	@Override
	public String getChildElementXML() {
		final String iqToSend = "<offline xmlns='" + "http://jabber.org/protocol/offline" + "'>" + "<fetch/>" + "</offline>";
		Log.debug("ElvavoOfflineFetchRequest", String.format("iq to send:%s", iqToSend));
		return iqToSend;
	}
}
