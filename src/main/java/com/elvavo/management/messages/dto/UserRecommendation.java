/*
 * UserDetails extended with a recommendation reason, a collection of related users, free-form
 * extra text and a promoted flag.
 */
package com.elvavo.management.messages.dto;

import java.util.Collection;

public class UserRecommendation extends UserDetails {
	private static final long serialVersionUID = -2866794896487741496L;

	private RecommendationReason reason;
	/**
	 * Typed as UserDetails, so in memory it can also hold UserRecommendation instances, and
	 * recommendations can nest.
	 */
	private Collection<UserDetails> relatedUsers;
	private String additionalInformation;
	/**
	 * Stored apart from reason, so it can be true or false whatever reason holds.
	 */
	private boolean promoted;
	
	public String getAdditionalInformation() {
		return additionalInformation;
	}
	
	public void setAdditionalInformation(String additionalInformation) {
		this.additionalInformation = additionalInformation;
	}
	
	public RecommendationReason getReason() {
		return reason;
	}
	
	public void setReason(RecommendationReason reason) {
		this.reason = reason;
	}
	
	public Collection<UserDetails> getRelatedUsers() {
		return relatedUsers;
	}
	
	public void setRelatedUsers(Collection<UserDetails> relatedUsers) {
		this.relatedUsers = relatedUsers;
	}
	
	public boolean isPromoted() {
		return promoted;
	}
	
	public void setPromoted(boolean promoted) {
		this.promoted = promoted;
	}

	@Override
	public String toString() {
		// Prints only the four fields added here. The inherited username, carrier name, attributes
		// and verified flag that UserDetails.toString shows are left out.
		return "UserRecommendation{" +
				"reason=" + reason +
				", relatedUsers=" + relatedUsers +
				", additionalInformation='" + additionalInformation + '\'' +
				", promoted=" + promoted +
				'}';
	}
	
	/**
	 * Reasons a recommendation can carry. PROMOTED is one of them, set separately from the
	 * promoted flag.
	 */
	public enum RecommendationReason {
		MUTUAL_FRIENDS,
		NATIVE_NON_RECIPROCAL,
		PROMOTED
	}
}
