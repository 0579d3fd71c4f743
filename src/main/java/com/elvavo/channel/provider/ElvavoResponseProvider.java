/*
 * Turns three kinds of response IQ into ElvavoResponse objects, leaving every read of the XML to
 * ElvavoResponse.parseXml. The provider keeps no state, so a single instance can serve all three
 * registrations.
 */
package com.elvavo.channel.provider;

import com.elvavo.channel.packet.ElvavoResponse;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class ElvavoResponseProvider implements IQProvider {
	
	/**
	 * One instance serves three element pairs. The shared ElvavoResponse.parseXml reads whichever
	 * one arrived.
	 */
	public static void register() {
		ElvavoResponseProvider provider = new ElvavoResponseProvider();
		ProviderManager.addIQProvider("elvavo-response", "jabber:iq:elvavo:management", provider);
		ProviderManager.addIQProvider("query", "urn:elvavo:rpc", provider);
		ProviderManager.addIQProvider("response", "urn:m800:xmpp:generic", provider);
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		ElvavoResponse iq = new ElvavoResponse();
		iq.parseXml(parser);
		return iq;
	}

}
