package org.jivesoftware.smack.elvavo;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The time a packet was created: set by the app on the packets it builds, and stamped with the
 * time of arrival on the packets the connection receives. It travels with the packet as an
 * extension that writes nothing to the stream.
 */
public class ElvavoCreationDate implements PacketExtension {
    private static final String ELEMENT = "creation-date";
    private static final String NAMESPACE = "urn:elvavo:local";

    private final long date;

    private ElvavoCreationDate(long date) {
        this.date = date;
    }

    /**
     * @return the creation time in milliseconds, or -1 when the packet has none
     */
    public static long getCreationDate(Packet packet) {
        ElvavoCreationDate extension = packet.getExtension(ELEMENT, NAMESPACE);
        return extension == null ? -1 : extension.date;
    }

    public static void setCreationDate(Packet packet, long date) {
        ElvavoCreationDate extension = packet.getExtension(ELEMENT, NAMESPACE);
        if (extension != null) {
            packet.removeExtension(extension);
        }
        packet.addExtension(new ElvavoCreationDate(date));
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        return "";
    }
}
