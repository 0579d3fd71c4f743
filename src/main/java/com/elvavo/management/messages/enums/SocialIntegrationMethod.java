package com.elvavo.management.messages.enums;

/**
 * Whether social network integration runs on the client or on the server.
 */
public enum SocialIntegrationMethod {
	/**
	 *  social integration is at client level
	 */
	CLIENT,
	
	/**
	 *  social integration is at server level
	 */
	SERVER


}
