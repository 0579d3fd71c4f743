/*
 * Maps each XML child element that the messaging code knows to its element name and namespace.
 * Several entries share a name and differ only by namespace, for example CLIENT_RECEIPT and
 * SERVER_RECEIPT both use "received", and the chat states and group entries share their
 * namespaces. A lookup therefore needs both parts. NONE is the value for anything unrecognised.
 */
package com.elvavo.chat;

public enum MessageElementType {
    TAGS("tags", "urn:elvavo"),

    CLIENT_RECEIPT("received", "urn:xmpp:receipts"),
    SERVER_RECEIPT("received", "urn:elvavo:receipts:server"),
    SMS_RECEIPT("receipt", "urn:elvavo:sms"),

    CLIENT_REQUEST("request", "urn:xmpp:receipts"),
    SERVER_REQUEST("request", "urn:elvavo:receipts:server"),

    ELVAVO_IDENTITY("identity", "urn:elvavo:identity"),

    ELVAVO_ADDRESSES("addresses", "http://jabber.org/protocol/address"),

    XMPP_DELAY("delay", "urn:xmpp:delay"),
    XMPP_GEOLOC("geoloc", "http://jabber.org/protocol/geoloc"),
    XMPP_NICK("nick", "http://jabber.org/protocol/nick"),

    MESSAGE_THEME("theme", "urn:elvavo:theme"),

    /**
     * Chat states (XEP-0085)
     */
    CHATSTATES_ACTIVE("active", "http://jabber.org/protocol/chatstates"),
    CHATSTATES_COMPOSING("composing", "http://jabber.org/protocol/chatstates"),
    CHATSTATES_PAUSED("paused", "http://jabber.org/protocol/chatstates"),
    CHATSTATES_INACTIVE("inactive", "http://jabber.org/protocol/chatstates"),
    CHATSTATES_GONE("gone", "http://jabber.org/protocol/chatstates"),

    GROUP_JOINED("joined", "urn:elvavo:group"),
    GROUP_INVITE("invite", "urn:elvavo:group"),
    GROUP_LEAVE("leave", "urn:elvavo:group"),
    GROUP_LEFT("left", "urn:elvavo:group"),
    GROUP_KICK("kick", "urn:elvavo:group"),
    GROUP_PROPERTIES("properties", "urn:elvavo:group"),
    GROUP_ROLES("roles", "urn:elvavo:group"),

    GROUP("group", "jabber:client"),

    // XEP-0231 - Bits of Binary
    EMBEDDED_DATA("data", "urn:xmpp:bob"),
    EMBEDDED_FILE("file", "urn:elvavo:filesharing"),

    // Ephemeral Messages
    EPHEMERAL("ephemeral", "urn:elvavo:ephemeral"),

    /**
     * Feature extension.
     */
    FEATURE("f", "urn:elvavo:feature"),

    /**
     * The tag name used when a feature is not supported.
     */
    UNSUPPORTED("unsupported", "urn:elvavo:feature"),

    /**
     * The resource element.
     */
    RESOURCE("resource", "urn:elvavo:resource"),

    /**
     * XEP-0060 - Publish-Subscribe
     */
    EVENT("event", "http://jabber.org/protocol/pubsub#event"),

    /**
     * Fallback for unknown elements.
     */
    NONE("none", "urn:elvavo:nothing_happened");

    /**
     * Set once by the constructor and never changed afterwards.
     */
    private String name;
    private String namespace;

    private MessageElementType(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    public String getName() {
        return this.name;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public static MessageElementType fromString(String name, String namespace) {
        // Scans in declaration order, matching both name and namespace while ignoring case, and
        // the first match wins. A null or unknown pair returns NONE, never null.
        for (MessageElementType elementType : MessageElementType.values()) {
            if (elementType.getName().equalsIgnoreCase(name) &&
                    elementType.getNamespace().equalsIgnoreCase(namespace)) {
                return elementType;
            }
        }
        return MessageElementType.NONE;
    }
}
