/*
 * Anything that can take part in a chat, identified by its jid.
 */
package com.elvavo.database;

public interface IChatParticipant {
	String getJid();
}
