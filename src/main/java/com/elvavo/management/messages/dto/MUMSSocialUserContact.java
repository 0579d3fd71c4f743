/*
 * A MUMSSocialContact subtype with no fields of its own, only its own serialVersionUID.
 */
package com.elvavo.management.messages.dto;

public class MUMSSocialUserContact extends MUMSSocialContact {
	private static final long serialVersionUID = -3261057126711122997L;
}
