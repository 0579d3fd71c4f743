package com.elvavo.management.messages.enums;

/**
 * How the client validates an identity. Only PASSIVE cancels the request and expects the client to
 * send it again.
 */
public enum ValidationType {

	/**
	 * Client using IVR to handle it.
	 */
	IVR,

	/**
	 * Client using SMS to handle it.
	 */
	SMS,

	/**
	 * Client using MT to handle it.
	 */
	MT,

	/**
	 * Waiting client by canceling the request. After client handle validation,
	 * client should resend the request.
	 */
	PASSIVE,

	/**
	 * Client using verification sdk to handle it.
	 */
	VERIFICATION_SDK,

	/**
	 * Client using external/3rd party verification sdk to handle it.
	 */
	EXT_VERIFICATION_SDK;

}
