/*
 * Base checked exception for resend failures. The display text becomes the exception message, and
 * the message id is kept for getMessageId.
 */
package com.elvavo.chat.outgoing.exception;

public class M800ResendMessageException extends Exception {
	private static final long serialVersionUID = 6303898167258754424L;

	private String mMessageId;

	public M800ResendMessageException(String display, String messageId){
		super(display);

		mMessageId = messageId;
	}

	public String getMessageId(){
		return mMessageId;
	}
}
