package com.elvavo.management.messages.enums;

/**
 * Outcome of signup, telling the client whether it must switch to a new device id.
 */
public enum SignupLogicResult {
	/**
	 * The identity is promoted from temporary, can keep using current device
	 * id.
	 */
	IDENTITY_PROMOTED,
	/**
	 * The device is replaced, client can use new device id.
	 */
	DEVICE_REPLACED,
	/**
	 * No device / identity changed, client can connect with same device id has
	 * used before.
	 */
	NONE
}
