/*
 * Three sources a user can come from, listed by constant name.
 */
package com.elvavo.roster;

public enum ElvavoUserSource {
	NATIVE,
	SOCIAL,
	ELVAVO
}
