/*
 * Resend failure subtype that callers can catch on its own; it carries the same display text and
 * message id.
 */
package com.elvavo.chat.outgoing.exception;

public class M800ResendMessageNotFoundException extends M800ResendMessageException {
	private static final long serialVersionUID = -1006481111501657097L;

	public M800ResendMessageNotFoundException(String display, String messageId){
		super(display, messageId);
	}
}
