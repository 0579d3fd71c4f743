package com.elvavo.management.messages.enums;

/**
 * Filter choosing which social users a listing returns. ALL_USER is the full set; the others
 * narrow it by application use or relationship state.
 */
public enum SocialUserType
{
	/**
	 * get list of all users those are using mobile application and connect to social network 
	 */
	APPLICATION_USER,
	
	/**
	 * get list of all users those are added in user's list 
	 */
	CONNECTED_USER,
	
	/**
	 * get list of users those are not accepted by user yet.Friend requests which need to be accept or decline
	 */
	PENDING_USER,
	
	/**
	 * get list of users those are blocked for user.
	 */
	BLOCKED_USER,
	
	/**
	 * get list of all existing social users who are not connected to user
	 */
	UNCONNECTED_USER,
	
	/**
	 * get list of socials user who are using web mobility application and also connect to social network
	 */
	NON_APPLICATION_USER,
	
	/**
	 * get list of all available social users
	 */
	ALL_USER
}
