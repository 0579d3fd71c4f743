package com.elvavo.management.messages.enums;

/**
 * Relationship change requested on a social contact. It is sent as requestType of the
 * add-relationship request, and UNBLOCK reverses BLOCK.
 */
public enum SocialUserRelationShipType {

	/**
	 * Add a user in requester contact list
	 */
	REQUEST,
	/**
	 * Accept a request from requester's social list
	 */
	ACCEPT,

	/**
	 * Reject a request from requester's social list
	 */
	REJECT,

	/**
	 * Block a contact from requester's contact list
	 */
	BLOCK,

	/**
	 * Unfriend a contact from requester's contact list
	 */
	UNFRIEND,
	
	/**
	 * unblock a contact from requester's contact list
	 */
	UNBLOCK
	

}
