/*
 * Exposes an identity that message processing attaches to its incoming message.
 */
package com.elvavo.chat;

public interface ToElvavoIdentityInterface {

	public ElvavoIdentity getElvavoIdentity();
}
