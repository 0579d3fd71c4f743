/*
 * Failure tied to message state; a catch for M800ForwardMessageException also catches it, because
 * it extends that class.
 */
package com.elvavo.chat.outgoing.exception;

public class M800IllegalMessageStateException extends M800ForwardMessageException {
	private static final long serialVersionUID = -2309995663402544550L;

	public M800IllegalMessageStateException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
