/*
 * Mirrors the IQ types, adding NONE for anything that cannot be mapped.
 */
package com.elvavo.channel.packet;

import org.jivesoftware.smack.packet.IQ;

public enum ElvavoPacketType {
    NONE,
    GET,
    SET,
    RESULT,
    ERROR;

    public static ElvavoPacketType fromIqType(IQ.Type iqType) {
        assert iqType != null;
        try {
            // A null type makes toString throw, which is caught, so it also yields NONE when
            // assertions are off.
            return ElvavoPacketType.valueOf(iqType.toString().toUpperCase());
        } catch (Exception e) {
            return NONE;
        }
    }
}
