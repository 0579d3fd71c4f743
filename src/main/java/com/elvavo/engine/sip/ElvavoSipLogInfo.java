/*
 * Holds a fixed array of eleven key names, from message, warning and error keys to header names
 * such as X-Display-Name.
 */
package com.elvavo.engine.sip;

public class ElvavoSipLogInfo {
	public static final String[] LOG_KEYS = { "otherInfo", "Message", "Warning", "Error", "Domain", "Code", "from", "X-Display-Name", "X-Social-Identity",
			"X-Social-SocialNameBase64", "X-Theme" };
}
