/*
 * Resend failure subtype that adds nothing to its parent; it keeps the same display text and
 * message id.
 */
package com.elvavo.chat.outgoing.exception;

public class M800ResendInvalidMessageException extends M800ResendMessageException {
	private static final long serialVersionUID = -8337497216183993640L;

	public M800ResendInvalidMessageException(String display, String messageId){
		super(display, messageId);
	}
}
