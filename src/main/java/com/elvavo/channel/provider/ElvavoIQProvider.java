/*
 * Parses several IQ payloads with one shared provider instance: register() adds it for every
 * ElvavoIQProviderSupported pair, and parseIQ looks up the pair of the element the parser is on
 * and branches on it. File-sharing allocations go to FileSharingResponse. Last-activity queries
 * become a LastActivityResponse holding their seconds count. The three blocking elements build one
 * ElvavoBlockIQ whose JIDs come from item children. An unmatched pair resolves to NONE and gives a
 * null result.
 */
package com.elvavo.channel.provider;

import com.elvavo.channel.packet.ElvavoBlockIQ;
import com.elvavo.channel.packet.filetransfer.FileSharingResponse;
import com.elvavo.xmpp.LastActivityResponse;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class ElvavoIQProvider implements IQProvider {
	public static void register() {
		ElvavoIQProvider provider = new ElvavoIQProvider();
		ElvavoIQProviderSupported[] list = ElvavoIQProviderSupported.values();
		for(ElvavoIQProviderSupported p: list) {
			ProviderManager.addIQProvider(p.getName(), p.getNamespace(), provider);
		}
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// find compares case-insensitively and falls back to NONE, so the switch never receives
		// null.
		ElvavoIQProviderSupported provider = ElvavoIQProviderSupported.find(parser.getName(), parser.getNamespace());
		ElvavoBlockIQ iq = null;

		switch (provider) {
		case FILE_TRANSFER_ALLOCATE:
			FileSharingResponse fileSharingResp = new FileSharingResponse(parser);
			return fileSharingResp;
		case XMPP_LAST:			
			LastActivityResponse response = new LastActivityResponse();

			while(true) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if ("query".equals(parser.getName())) {
						// For example, seconds="120" gives setSeconds(120). A non-numeric value
						// throws NumberFormatException out of parseIQ, and a missing attribute
						// leaves the response untouched.
						String seconds = parser.getAttributeValue("", "seconds");
						if (seconds != null)
						{
							response.setSeconds(Long.parseLong(seconds));
						}
					}
				}

				if (parser.getEventType() == XmlPullParser.END_TAG) {
					if (ElvavoIQProviderSupported.XMPP_LAST.getName().equalsIgnoreCase(parser.getName())) {
						break;
					}
				} else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
					break;
				}

				parser.next();
			}

			return response;
		// The three blocking cases fall through: the case that matched creates the IQ, and the
		// null checks stop the later cases from replacing it. BLOCK_LIST gives a RESULT, while
		// block and unblock give SET.
		case BLOCK_LIST:
			iq = ElvavoBlockIQ.createBlocklist();
			iq.setType(IQ.Type.RESULT);
		case BLOCK_USER:
			if (iq == null) {
				iq = ElvavoBlockIQ.createBlock();
				iq.setType(IQ.Type.SET);
			}
		case UNBLOCK_USER:
			if (iq == null) {
				iq = ElvavoBlockIQ.createUnblock();
				iq.setType(IQ.Type.SET);
			}

			while (true) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if ("item".equals(parser.getName())) {
						String jid = parser.getAttributeValue("", "jid");
						iq.addJid(jid);
					}
				}

				if (parser.getEventType() == XmlPullParser.END_TAG) {
					// Ends at the closing tag named like the block type, for example </blocklist>,
					// compared ignoring case.
					if (iq.getBlockType().name().equalsIgnoreCase(parser.getName())) {
						break;
					}
				}

				parser.next();
			}

			return iq;
		case NONE:
			return null;
		}

		return null;
	}
}
