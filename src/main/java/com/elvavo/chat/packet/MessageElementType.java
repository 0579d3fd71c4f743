/*
 * Names every message child element the client recognises as an element name plus namespace pair.
 * Several pairs share a name and differ only in namespace, and some use an empty namespace, so
 * lookups must pass both parts. The element classes also reuse getName and getNamespace to write
 * their own XML.
 */
package com.elvavo.chat.packet;

public enum MessageElementType {

    // ELVAVO Tags
    TAGS("tags", "urn:elvavo"),
    /**
     * Same name as SERVER_RECEIPT; only the namespace separates client and server receipts.
     */
    CLIENT_RECEIPT("received", "urn:xmpp:receipts"),
    SERVER_RECEIPT("received", "urn:elvavo:receipts:server"),
    DISPLAYED_RECEIPT("displayed", "urn:elvavo:receipts"),
    SMS_RECEIPT("receipt", "urn:elvavo:sms"),
    RECORD("record", "urn:xmpp:elvavo"),
    CLIENT_REQUEST("request", "urn:xmpp:receipts"),
    SERVER_REQUEST("request", "urn:elvavo:receipts:server"),
    ELVAVO_IDENTITY("identity", "urn:elvavo:identity"),
    XMPP_DELAY("delay", "urn:xmpp:delay"),
    XMPP_GEOLOC("geoloc", "http://jabber.org/protocol/geoloc"),
    XMPP_NICK("nick", "http://jabber.org/protocol/nick"),
    MESSAGE_THEME("theme", "urn:elvavo:theme"),

    // Chat States Element
    CHATSTATES_ACTIVE("active", "http://jabber.org/protocol/chatstates"),
    CHATSTATES_COMPOSING("composing", "http://jabber.org/protocol/chatstates"),
    CHATSTATES_PAUSED("paused", "http://jabber.org/protocol/chatstates"),
    CHATSTATES_INACTIVE("inactive", "http://jabber.org/protocol/chatstates"),
    CHATSTATES_GONE("gone", "http://jabber.org/protocol/chatstates"),

    // Group Element
    GROUP_JOINED("joined", "urn:elvavo:group"), // Group notification type
    GROUP_INVITE("invite", "urn:elvavo:group"), // Group notification type
    GROUP_LEAVE("leave", "urn:elvavo:group"), // Group notification type
    GROUP_LEFT("left", "urn:elvavo:group"), // Group notification type
    GROUP_KICK("kick", "urn:elvavo:group"), // Group notification type
    GROUP_PROPERTIES("properties", "urn:elvavo:group"), // Group notification type
    GROUP_ROLES("roles", "urn:elvavo:group"), // Group notification type
    GROUP_CHANGE_ROLES("changeroles", "urn:elvavo:group"),

    /**
     * Empty namespace: fromNameAndNamespace returns this only when the namespace passed in is also
     * empty, while "group" in jabber:client maps to GROUP_INCOMING instead.
     */
    GROUP("group", ""),
    GROUP_INCOMING("group", "jabber:client"),
    GROUP_MEMBER("member", ""),
    GROUP_OWNER("owner", ""),
    GROUP_PROPERTY("property",""),

    // Non-group Notification Type
    CUSTOM_JOINED("joined", "urn:m800:xmpp:generic"), // Non group notification type
    INQUIRY_TERMINATED("inquiry_terminated", "urn:m800:xmpp:generic"),

    // Embedded Data Element
    EMBEDDED_DATA("data", "urn:xmpp:bob"),

    // File Sharing Element
    EMBEDDED_FILE("file", "urn:elvavo:filesharing"),
    EMBEDDED_RESOURCE("resource", "urn:elvavo:resource"),
    EMBEDDED_RESOURCE_METADATA("metadata", ""),

    // Ephemeral Element
    EPHEMERAL("ephemeral", "urn:elvavo:ephemeral"),

    // Rich Element
    FEATURE("f", "urn:elvavo:feature"),
    INTERACTION("interaction", "urn:xmpp:elvavo:archive"),

    // Retract Element
    RETRACT("retract", "urn:xmpp:message-retract:0"),

    // Unsupported Element
    UNSUPPORTED("unsupported", "urn:elvavo:feature"),

    EVENT("event", "http://jabber.org/protocol/pubsub#event"),

    /**
     * Fallback returned by fromNameAndNamespace when nothing matches.
     */
    NONE("none", "urn:elvavo:nothing_happened");

    private final String name;
    private final String namespace;

    MessageElementType(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * Walks the constants in declaration order and returns the first one whose name and namespace
     * both equal the arguments ignoring case, e.g. ("RECEIVED", "urn:xmpp:receipts") gives
     * CLIENT_RECEIPT. Unlike ElvavoChatIQType it never returns null: a null or unknown pair gives
     * NONE.
     */
    public static MessageElementType fromNameAndNamespace(String name, String namespace) {
        for (MessageElementType type : values()) {
            if (type.getName().equalsIgnoreCase(name) && type.getNamespace().equalsIgnoreCase(namespace)) {
                return type;
            }
        }

        return NONE;
    }
}
