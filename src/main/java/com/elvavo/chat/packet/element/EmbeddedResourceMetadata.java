/*
 * Holds a set of AttributeExtension children under one metadata element, keyed by attribute name.
 * Children can be added by code through addAttribute or taken from XML attribute elements by
 * parseElement, and toXML writes them back out in the order of the map.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.AttributeExtension;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EmbeddedResourceMetadata extends BaseElvavoExtension {
	/**
	 * Keyed by attribute name, so adding a name that already exists replaces the earlier entry.
	 * Being a HashMap, the output order is not defined.
	 */
	private Map<String, AttributeExtension> attributes = new HashMap<>();

	public EmbeddedResourceMetadata() {
		super();
	}

	/**
	 * Package-private and used by EmbeddedResource when it meets a metadata child.
	 */
	EmbeddedResourceMetadata(XmlPullParser parser) throws XmlPullParserException, IOException {
		parseXML(parser);
	}

	@Override
	public String getElementName() {
		return MessageElementType.EMBEDDED_RESOURCE_METADATA.getName();
	}

	@Override
	public String getNamespace() {
		return MessageElementType.EMBEDDED_RESOURCE_METADATA.getNamespace();
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder builder = new XmlStringBuilder();

		builder.halfOpenElement(getElementName()).xmlnsAttribute(getNamespace()).rightAngelBracket();

        for (AttributeExtension attr : attributes.values()) {
	        builder.append(attr.toXML());
        }

        builder.closeElement(getElementName());

		return builder;
	}

	@Override
	protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
		// Only children named attribute (any case) are kept. Others are ignored.
		if ("attribute".equalsIgnoreCase(elementName)) {
			addAttribute(new AttributeExtension(parser));
		}
	}

	public void addAttribute(AttributeExtension extension) {
		this.attributes.put(extension.getAttribute(), extension);
	}

	public AttributeExtension getAttribute(String name) {
		return this.attributes.get(name);
	}

	/**
	 * Returns the map's live values view, not a copy, so later addAttribute calls show up in it.
	 */
	public Collection<AttributeExtension> getAttributes() {
		return this.attributes.values();
	}
}
