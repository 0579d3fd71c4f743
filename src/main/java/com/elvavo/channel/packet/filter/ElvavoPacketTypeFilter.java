package com.elvavo.channel.packet.filter;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.chat.message.ElvavoMessage;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * Accepts packets of the given type. A Elvavo presence, message or IQ type
 * also accepts any packet of the matching Smack base type.
 */
public final class ElvavoPacketTypeFilter implements PacketFilter {
	private Class<?> type;

	/**
	 * A null type makes the filter accept every packet.
	 */
	public ElvavoPacketTypeFilter(Class<?> type) {
		this.type = type;
	}

	@Override
	public boolean accept(Packet packet) {
		if (type == null) {
			return true;
		}

		boolean result;

		// isInstance is false for a null packet, so a null packet passes only when type is null.
		result = type.isInstance(packet);

		// Branches are tried in order presence, message, IQ. Only the first base class that type
		// extends decides the fallback.
		if (!result) {
			// A ElvavoPresence type accepts any Presence
			if (ElvavoPresence.class.isAssignableFrom(type)) {
				result = (packet instanceof Presence);
			}
			// A ElvavoMessage type accepts any Message
			else if (ElvavoMessage.class.isAssignableFrom(type)) {
				result = (packet instanceof Message);
			}
			// A ElvavoIQ type accepts any IQ
			else if (ElvavoIQ.class.isAssignableFrom(type)) {
				result = (packet instanceof IQ);
			}
		}

		return result;
	}
}
