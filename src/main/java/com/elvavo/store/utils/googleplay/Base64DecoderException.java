package com.elvavo.store.utils.googleplay;

/**
 * Exception thrown when Base64 input cannot be decoded.
 * 
 */
public class Base64DecoderException extends Exception {
	/**
	 * A fixed serialVersionUID keeps the serialized form compatible when the class changes.
	 */
	private static final long serialVersionUID = 1246772806683003562L;

	/**
	 * Constructs an {@code Base64DecoderException}
	 */
	public Base64DecoderException() {
	}

	/**
	 * Constructs an {@code Base64DecoderException} with the specified detail
	 * message.
	 * 
	 * @param s the detail message
	 */
	public Base64DecoderException(String s) {
		super(s);
	}
}
