/*
 * Abstract predicate that decides whether a given packet is accepted.
 */
package com.elvavo.channel.packet.filter;

import org.jivesoftware.smack.packet.Packet;

public abstract class ElvavoPacketFilter {
	public abstract boolean accept(Packet packet);
}
