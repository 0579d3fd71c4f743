package com.elvavo.management.messages.enums;

/**
 * support device types are defined here
 */
public enum DeviceType {
	/**
	 * Mobile device. e.g. iPhone, android phones, etc
	 */
	MOBILE,

	/**
	 * PC / Mac
	 */
	DESKTOP,

	/**
	 * iPad, nexus 7, etc...
	 */
	TABLET
}
