/*
 * Lists the custom IQ child elements as element name and namespace pairs, used both to register
 * providers and to identify an incoming element.
 */
package com.elvavo.chat.packet;

enum ElvavoChatIQType {
    GROUP("group", "jabber:client"),

    GROUP_CREATE("create", "urn:elvavo:group"),

    MEMBERSHIP("membership", "urn:elvavo:group"),

    /**
     * Shares the name "query" with GROUP_QUERY; only the namespace tells them apart.
     */
    MEMBERSHIP_V2_PAGING("query", "jabber:iq:search"),

    GROUP_QUERY("query", "urn:elvavo:group"),

    CHAT_ROOM_SUMMARY("list", "urn:xmpp:elvavo:archive"),

    CHAT_ROOM_RECORD("retrieve", "urn:xmpp:elvavo:archive"),

    DELETE_CHAT_ROOM("delete", "urn:xmpp:elvavo:archive");

    private String name = null;
    private String namespace = null;

    private ElvavoChatIQType(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    public String getName() {
        return this.name;
    }

    public String getNamespace() {
        return this.namespace;
    }

    /**
     * Linear scan in declaration order, ignoring case in both parts; a null or unmatched name
     * gives null.
     */
    public static ElvavoChatIQType fromNameAndNamespace(String name, String namespace) {
        for (ElvavoChatIQType type : values()) {
            if (type.getName().equalsIgnoreCase(name) && type.getNamespace().equalsIgnoreCase(namespace)) {
                return type;
            }
        }
        return null;
    }
}
