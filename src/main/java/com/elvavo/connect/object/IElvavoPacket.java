/*
 * Lets a packet report the ElvavoPacketError it carries.
 */
package com.elvavo.connect.object;

import com.elvavo.channel.packet.ElvavoPacketError;

public interface IElvavoPacket {
    ElvavoPacketError getPacketError();
}
