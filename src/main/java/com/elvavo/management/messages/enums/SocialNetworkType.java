package com.elvavo.management.messages.enums;

/**
 * Define the social networks that are supported by MUMS.
 */
public enum SocialNetworkType {
    /**
     * Facebook network
     */
    FACEBOOK,

    /**
     * weibo network
     */
	WEIBO,

	/**
     * twitter network
     */
    TWITTER,

	/**
	 * LinkedIn social network
	 */
	LINKEDIN,

	/**
	 * Google social network
	 */
	GOOGLE,
	
	/**
	 * Foursquare social network
	 */
	FOURSQUARE;

}
