/*
 * Maps element name and namespace pairs to the IQ kinds that ElvavoIQProvider branches on, with
 * NONE as the fallback. The three blocking constants take their element names from
 * ElvavoBlockIQ.BlockType, so renaming those constants changes which elements are matched.
 */
package com.elvavo.channel.provider;

import com.elvavo.channel.packet.ElvavoBlockIQ;

/**
 * Element name and namespace pairs handled by ElvavoIQProvider. register() adds every constant,
 * NONE included.
 */
public enum ElvavoIQProviderSupported {
	FILE_TRANSFER_ALLOCATE("allocate", "urn:elvavo:filesharing"),
	BLOCK_USER(ElvavoBlockIQ.BlockType.block.name(), "urn:xmpp:blocking"),
	UNBLOCK_USER(ElvavoBlockIQ.BlockType.unblock.name(), "urn:xmpp:blocking"),
	BLOCK_LIST(ElvavoBlockIQ.BlockType.blocklist.name(), "urn:xmpp:blocking"),

	XMPP_LAST("query", "jabber:iq:last"),

	NONE("none", "urn:elvavo:nothing"),
	;

	private String name;
	private String namespace;

	private ElvavoIQProviderSupported(String n, String ns) {
		this.name = n;
		this.namespace = ns;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	/**
	 * Returns the first constant whose name and namespace both match ignoring case, or NONE
	 * otherwise; for example, ("QUERY", "jabber:iq:last") gives XMPP_LAST.
	 */
	public static ElvavoIQProviderSupported find(String name, String namespace) {
		for(ElvavoIQProviderSupported p: ElvavoIQProviderSupported.values()) {
			if (p.getName().equalsIgnoreCase(name) && p.getNamespace().equalsIgnoreCase(namespace)) {
				return p;
			}
		}

		return NONE;
	}
}
