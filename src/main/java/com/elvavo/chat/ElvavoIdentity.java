/*
 * Holds a chat member's social identity and serializes it as an XML element whose name and
 * namespace come from MessageElementType.ELVAVO_IDENTITY. It serves both as a message element and
 * as a Smack packet extension. ElvavoChatMember.toUserIdentity fills it for social types, and the
 * member's toXML embeds it.
 */
package com.elvavo.chat;

import com.elvavo.utils.ElvavoStringUtils;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Social identity element, written as <identity xmlns="urn:elvavo:identity" id="…" type
 * ="FACEBOOK">name</identity>.
 */
public class ElvavoIdentity implements ElvavoMessage.MessageElement, PacketExtension {
	String id;

	ElvavoChatType type = null;

	String displayName;

	@Override
	public String toXML() {
		StringBuffer buf = new StringBuffer();

		buf.append("<")
				.append(MessageElementType.ELVAVO_IDENTITY.getName())
				.append(" xmlns=\"")
				.append(MessageElementType.ELVAVO_IDENTITY.getNamespace())
				.append("\" id=\"")
				.append(ElvavoStringUtils.toXmlEscapeString(getId()));
		// The type attribute is omitted when type is null. Id and display name are XML-escaped,
		// while the type name is written as is.
		if (type != null) {
			buf.append("\" type =\"").append(type.name());
		}
		buf.append("\">")
				.append(ElvavoStringUtils.toXmlEscapeString(getDisplayName()))
				.append("</")
				.append(MessageElementType.ELVAVO_IDENTITY.getName())
				.append(">");

		return buf.toString();
	}

	@Override
	public String getElementName() {
		return MessageElementType.ELVAVO_IDENTITY.getName();
	}

	@Override
	public String getNamespace() {
		return MessageElementType.ELVAVO_IDENTITY.getNamespace();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ElvavoChatType getType() {
		return type;
	}

	public void setType(ElvavoChatType type) {
		this.type = type;
	}

	public void setType(String type) {
		// Uses the enum's name lookup, so an unknown name throws IllegalArgumentException and null
		// throws NullPointerException.
		ElvavoChatType t = ElvavoChatType.valueOf(type);
		this.type = t;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

}
