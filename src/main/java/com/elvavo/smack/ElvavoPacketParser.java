/*
 * Turns the attributes of a stream opening tag into an ElvavoSSOStream packet, and detects whether
 * a tag belongs to the SSO handshake by its version attribute.
 */
package com.elvavo.smack;

import org.jivesoftware.smack.packet.Packet;
import org.xmlpull.v1.XmlPullParser;

/**
* Parses <Stream> packets.
 */
public class ElvavoPacketParser {
	
	/**
	 * Reads only the attributes of the parser's current tag and does not advance the parser. Names
	 * are matched exactly, and unrecognised attributes are skipped.
	 */
	public static Packet parseSSOPacket(XmlPullParser parser) throws Exception {
		ElvavoSSOStream ssoPacket = new ElvavoSSOStream();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String attName = parser.getAttributeName(i);
			String attValue = parser.getAttributeValue(i);
			if (attName.equals("id")) {
				ssoPacket.setId(attValue);
			}
			else if (attName.equals("from")) {
				ssoPacket.setFrom(attValue);
			}
			else if (attName.equals("to")) {
				ssoPacket.setTo(attValue);
			}
			else if (attName.equals("version")) {
				ssoPacket.setVersion(attValue);
			}
			else if (attName.equals("result")) {
				ssoPacket.setResult(attValue);
			}
			else if (attName.equals("lang")) {
				ssoPacket.setLang(attValue);
			}
			else if (attName.equals("token")) {
				ssoPacket.setToken(attValue);
			}
			
		}
		return ssoPacket;
	}
	
	public static boolean isSSOPacket(XmlPullParser parser) throws Exception {
		// When the attribute is missing, version is null and the result is false.
		String version = parser.getAttributeValue("", "version");
		return "1.0.SSO".equals(version);
	}
	
}
