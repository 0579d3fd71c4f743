/*
 * Marks a message with a time to live, stored as the string value of a ttl attribute and read back
 * as an int by getTtl.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.SimpleElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Ephemeral extends SimpleElvavoExtension {
	public Ephemeral(int ttl) {
		super(String.valueOf(ttl), null);
	}

	public Ephemeral(XmlPullParser parser) throws XmlPullParserException, IOException {
		super(parser);
	}

	@Override
	public String getElementName() {
		return MessageElementType.EPHEMERAL.getName();
	}

	@Override
	public String getNamespace() {
		return MessageElementType.EPHEMERAL.getNamespace();
	}

	/**
	 * Returns -1 when the attribute is missing or is not an integer. For example "30" gives 30 and
	 * "soon" gives -1.
	 */
	public int getTtl() {
		int ttl = -1;
		try {
			ttl = Integer.valueOf(getAttributeValue());
		} catch (Exception e) {
			// missing or malformed value: -1
		}

		return ttl;
	}

	@Override
	protected String getAttributeName() {
		return "ttl";
	}

}
