package com.elvavo.management.messages.enums;

/**
 * Form of content shared to a social network by an event share request.
 */
public enum SocialEventType	{
	/**
	 * post message on user social wall 
	 */
	POST_WALL,
	
	/**
	 * create social event
	 */
	CREATE_EVENT,
	
	/**
	 * post status message in main feed
	 */
	POST_STATUS,
	
	/**
	 * send social message directly to user social network inbox
	 */
	DIRECT_MESSAGE

}
