/*
 * Names four payment types as plain enum constants carrying no further data.
 */
package com.elvavo.channel.packet.store.enums;

public enum PaymentType {
	AppStore,
	Android,
	Fortumo,
	Free,
}
