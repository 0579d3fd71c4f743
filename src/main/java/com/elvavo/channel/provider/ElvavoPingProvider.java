/*
 * Registers a parser for ping IQs in the urn:xmpp:ping namespace that reads no content. parseIQ
 * only advances to the closing ping tag or the end of the document, then returns a fresh
 * ElvavoPingPacket. Any attributes or child elements are passed over.
 */
package com.elvavo.channel.provider;

import com.elvavo.channel.packet.ElvavoPingPacket;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class ElvavoPingProvider implements IQProvider {

	public static void register() {
		ProviderManager.addIQProvider("ping", "urn:xmpp:ping", new ElvavoPingProvider());
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		ElvavoPingPacket pingPacket = new ElvavoPingPacket();
		
		boolean done = false;
		while(!done) {
			int eventType = parser.getEventType();
			if (eventType == XmlPullParser.END_TAG) {
				// Only the end of ping stops the loop; a nested element's end tag is skipped.
				if ("ping".equalsIgnoreCase(parser.getName())) {
					done = true;
				}
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				done = true;
			}

			if (!done) {
				parser.next();
			}
		}
		return pingPacket;
	}

}
