/*
 * Accepts a packet only when its packet ID equals the ID given at construction.
 */
package com.elvavo.channel.packet.filter;

import org.jivesoftware.smack.packet.Packet;

public final class ElvavoPacketIdFilter extends ElvavoPacketFilter {
	private String packetId;

	public ElvavoPacketIdFilter(String packetId) {
		this.packetId = packetId;
	}

	public ElvavoPacketIdFilter() {
	}

	@Override
	public boolean accept(Packet packet) {
		// This is an exact, case-sensitive string comparison.
		return this.packetId.equals(packet.getPacketID());
	}
}
