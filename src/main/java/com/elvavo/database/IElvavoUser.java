/*
 * Read view of a user: jid, display name, verification flag, and whether it maps to a native
 * contact with a contact id.
 */
package com.elvavo.database;

public interface IElvavoUser {
	String getJid();
	String getDisplayName();
	boolean isVerified();
	long getContactId();
	boolean isNativeContact();
}
