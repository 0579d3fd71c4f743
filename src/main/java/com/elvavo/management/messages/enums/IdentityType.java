package com.elvavo.management.messages.enums;

/**
 * Kind of identity a user holds; of these, only SDK is temporary.
 */
public enum IdentityType {
	/**
	 * Phone number identity.
	 */
	PHONE_NUMBER,

	/**
	 * Email identity.
	 */
	EMAIL,

	/**
	 * Temporary identity.
	 */
	SDK;
}
