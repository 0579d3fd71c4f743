package com.elvavo.chat.outgoing.exception;

/**
 * Thrown when system does not support {@link com.elvavo.chat.message.IM800Message} to be sent, which fit the description of
 * {@link com.elvavo.chat.message.IM800Message.MessageContentType}
 */

public class M800SendUnsupportedMessageException extends UnsupportedOperationException {
	private static final long serialVersionUID = -4806468667112304047L;

	/**
	 * Unchecked, because it extends UnsupportedOperationException, so callers do not have to
	 * declare it.
	 */
	public M800SendUnsupportedMessageException() {
		super();
	}

	public M800SendUnsupportedMessageException(String detailMessage) {
		super(detailMessage);
	}
}
