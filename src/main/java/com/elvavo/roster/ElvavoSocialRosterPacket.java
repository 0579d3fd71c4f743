/*
 * Builds the child element of a social roster IQ. It writes a jabber:iq:roster query with optional
 * source, socialType, socialId and type attributes, then each item's buildXml output, then a
 * result set management set element. The constructor sets source to social.
 */
package com.elvavo.roster;

public class ElvavoSocialRosterPacket extends ElvavoRosterPacket {
	public ElvavoSocialRosterPacket() {
		source = "social";
	}

	@Override
	public String getChildElementXML() {
		StringBuilder builder = new StringBuilder();
		builder.append("<query xmlns=\"jabber:iq:roster\" ");
		if (source != null) {
			builder.append("source=\"");
			builder.append(escapeXml(String.valueOf(source)));
			builder.append("\" ");
		}
		if (socialNetworkType != null) {
			builder.append("socialType=\"");
			builder.append(socialNetworkType.name());
			builder.append("\" ");
		}
		if (socialId != null) {
			builder.append("socialId=\"");
			builder.append(escapeXml(String.valueOf(socialId)));
			builder.append("\" ");
		}
		if (socialUserType != null) {
			builder.append("type=\"");
			builder.append(socialUserType.name());
			builder.append("\" ");
		}
		builder.append(">");

		if (getItems() != null) {
			// Holds the item collection's lock while iterating, so code that changes the
			// collection under the same lock cannot do so mid-loop.
			synchronized (getItems()) {
				for (ElvavoRosterItem item : getItems()) {
					builder.append(item.buildXml());
				}
			}
		}

		builder.append("<set xmlns=\"http://jabber.org/protocol/rsm\">");
		// count, max and index are written only when non-zero, so a zero value is never sent. The
		// set element itself is always present, and is empty when all three are zero.
		if (count != 0) {
			builder.append("<count>");
			builder.append(count);
			builder.append("</count>");
		}
		if (max != 0) {
			builder.append("<max>");
			builder.append(max);
			builder.append("</max>");
		}
		if (index != 0) {
			builder.append("<index>");
			builder.append(index);
			builder.append("</index>");
		}
		builder.append("</set>");
		builder.append("</query>");
		return builder.toString();
	}

	/**
	 * Unlike ElvavoRosterItem's version, this throws on null text, so callers check for null first.
	 */
	private static String escapeXml(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&apos;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}
}
