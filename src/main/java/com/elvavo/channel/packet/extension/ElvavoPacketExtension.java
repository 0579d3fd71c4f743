package com.elvavo.channel.packet.extension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * All extensions supported by Elvavo
 *
 */
public interface ElvavoPacketExtension extends PacketExtension {
}
