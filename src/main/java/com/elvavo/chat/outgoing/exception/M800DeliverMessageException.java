/*
 * Carries a delivery failure up to callers, who read the error and the target status through the
 * two getters. Every convenience constructor funnels into the four-argument one.
 */
package com.elvavo.chat.outgoing.exception;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.type.ElvavoError;

/**
 * A delivery failure with an optional ElvavoError and the status the message should take.
 * Constructors without a status use OUTGOING_DELIVERY_FAILED.
 */
public class M800DeliverMessageException extends Exception {
	private static final long serialVersionUID = -4746213131990432934L;

	private ElvavoError mElvavoError;
	private IM800Message.MessageStatus mMessageErrorStatus;

	/**
	 * No detail message or cause is set, so getMessage returns null.
	 */
	public M800DeliverMessageException(ElvavoError error){
		this(null, null, error, IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
	}

	public M800DeliverMessageException(String detailMessage){
		this(detailMessage, null, null, IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
	}

	/**
	 * The status is stored as given; a null status is returned unchanged by getMessageErrorStatus.
	 */
	public M800DeliverMessageException(ElvavoError error, IM800Message.MessageStatus status){
		this(null, null, error, status);
	}

	/**
	 * The only constructor that keeps a cause; the other constructors delegate here with a null
	 * throwable.
	 */
	public M800DeliverMessageException(String detailMessage, Throwable throwable, ElvavoError error, IM800Message.MessageStatus status){
		super(detailMessage, throwable);

		mElvavoError = error;
		mMessageErrorStatus  = status;
	}

	public ElvavoError getElvavoError(){
		return mElvavoError;
	}

	public IM800Message.MessageStatus getMessageErrorStatus(){
		return mMessageErrorStatus;
	}
}
