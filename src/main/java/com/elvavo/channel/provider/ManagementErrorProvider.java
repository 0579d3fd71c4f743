/*
 * Parses management-error extensions in the jabber:iq:elvavo:management namespace into
 * ElvavoManagementError, which reads the element itself. One lazily created instance, reached
 * through getInstance, is the one registered with Smack.
 */
package com.elvavo.channel.provider;

import com.elvavo.channel.packet.extension.ElvavoManagementError;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class ManagementErrorProvider implements PacketExtensionProvider {
	private static ManagementErrorProvider instance;

	public static void register() {
		ProviderManager.addExtensionProvider("management-error", "jabber:iq:elvavo:management", getInstance());
	}

	public static ManagementErrorProvider getInstance() {
		// The instance is built on the first call, and later calls return that same object.
		if(instance == null) {
			instance = new ManagementErrorProvider();
		}
		return instance;
	}
	
	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		// The whole management-error element is handed to ElvavoManagementError to read.
		ElvavoManagementError extension = new ElvavoManagementError(parser);
		
		return extension;
	}

}
