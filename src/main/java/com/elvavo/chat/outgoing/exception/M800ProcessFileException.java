/*
 * Checked exception with no message or cause, declared by M800OutgoingFileProcessor.processFile.
 */
package com.elvavo.chat.outgoing.exception;

public class M800ProcessFileException extends Exception {
	private static final long serialVersionUID = 299110909642826082L;
}
