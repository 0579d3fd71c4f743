/*
 * Turns an allocations IQ in the jabber:iq:elvavo:management namespace into an
 * ElvavoAllocateResources packet whose JSON comes from the element's text. register() must run
 * before Smack meets such an element. parseIQ then steps through events from the current position.
 */
package com.elvavo.channel.provider;

import com.elvavo.channel.packet.ElvavoAllocateResources;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class ElvavoAllocateResourcesProvider implements IQProvider {
	public static void register() {
		ProviderManager.addIQProvider("allocations", "jabber:iq:elvavo:management", new ElvavoAllocateResourcesProvider());
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		ElvavoAllocateResources iq = new ElvavoAllocateResources();
		boolean done = false;
		while (!done) {
			int eventType = parser.getEventType();
			if (eventType == XmlPullParser.TEXT) {
				iq.setJson(parser.getText());
			} else if (eventType == XmlPullParser.END_TAG) {
				// The first END_TAG of any name ends the loop, and the parser is left on it, not
				// moved past.
				done = true;
			}

			if (!done) {
				parser.next();
			}
		}
		return iq;
	}
}
