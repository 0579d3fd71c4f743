/*
 * Social request naming a network user, an authorization token, target social ids, a notification
 * identifier and a list of mutual friends. Each is a plain property stored as given, with no
 * checks between them.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Collection;

@JsonTypeName(value="SocialNotificationRequest")
public class MUMSSocialNotificationRequest extends MUMSSocialRequest {
	private static final long serialVersionUID = -8936020609633246934L;
	private String socialName;
	private String authorizationToken;
	/**
	 * Target ids are strings here, unlike the long destSocialId of the event share request.
	 */
	private Collection<String> destSocialIds;
	/**
	 * A free-form string; nothing here checks its format or uniqueness.
	 */
	private String notificationIdentifier;
	/**
	 * The setter stores the caller's collection reference, so later changes to that collection
	 * show through this request.
	 */
	private Collection<String> mutualFriends;
	
	/**
	 * @return the mutualFriends
	 */
	public Collection<String> getMutualFriends() {
		return mutualFriends;
	}

	/**
	 * @param mutualFriends the mutualFriends to set
	 */
	public void setMutualFriends(Collection<String> mutualFriends) {
		this.mutualFriends = mutualFriends;
	}

	/**
	 * @return socialName
	 */
	public String getSocialName() {
		return socialName;
	}
	
	/**
	 * @param socialName
	 */
	public void setSocialName(String socialName) {
		this.socialName = socialName;
	}
	
	/**
	 * @return authorizationToken
	 */
	public String getAuthorizationToken() {
		return authorizationToken;
	}
	
	public void setAuthorizationToken(String authorizationToken) {
		this.authorizationToken = authorizationToken;
	}
	
	/**
	 * @return the destSocialIds
	 */
	public Collection<String> getDestSocialIds() {
		return destSocialIds;
	}
	
	/**
	 * @param destSocialIds
	 */
	public void setDestSocialIds(Collection<String> destSocialIds) {
		this.destSocialIds = destSocialIds;
	}

	/**
	 * @return the notificationIdentifier
	 */
	public String getNotificationIdentifier() {
		return notificationIdentifier;
	}

	/**
	 * @param notificationIdentifier the notificationIdentifier to set
	 */
	public void setNotificationIdentifier(String notificationIdentifier) {
		this.notificationIdentifier = notificationIdentifier;
	}
	
	@Override
	public String toString() {
		// Builds the text from this class's fields only. Null strings print as 'null' inside
		// quotes, and collections print through their own toString.
		return "MUMSSocialNotificationRequest{"
				+ "socialName='" + socialName + "\'"
				+ ", authorizationToken='" + authorizationToken + "\'"
				+ ", destSocialIds=" + destSocialIds 
				+ ", notificationIdentifier='" + notificationIdentifier + "\'"
				+ ", mutualFriends=" + mutualFriends
				+ "}";
	}
}
