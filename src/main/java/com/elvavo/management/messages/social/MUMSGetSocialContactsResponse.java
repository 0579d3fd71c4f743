package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSSocialContact;

import java.util.Collection;

/**
 * One page of social contacts. currentPageNumber and totalPagesNumber let the caller decide
 * whether to ask for more.
 */
@JsonTypeName(value="GetSocialContactsResponse")
public class MUMSGetSocialContactsResponse extends MUMSSocialResponse {
	private static final long serialVersionUID = -8287053901655973140L;
	/**
	 * Page numbers default to 0 and are not range-checked here. This class does not fix whether
	 * counting starts at 0 or 1.
	 */
	private int totalPagesNumber;
	private int currentPageNumber;
	private Collection<MUMSSocialContact> socialContacts;
	/**
	 * allFriends is held apart from socialContacts. Both are stored as given and are null until
	 * set.
	 */
	private Collection<MUMSSocialContact> allFriends;

	/**
	 * @return the totalPagesNumber
	 */
	public int getTotalPagesNumber() {
		return totalPagesNumber;
	}

	/**
	 * @param totalPagesNumber the totalPagesNumber to set
	 */
	public void setTotalPagesNumber(int totalPagesNumber) {
		this.totalPagesNumber = totalPagesNumber;
	}

	/**
	 * @return the currentPageNumber
	 */
	public int getCurrentPageNumber() {
		return currentPageNumber;
	}

	/**
	 * @param currentPageNumber the currentPageNumber to set
	 */
	public void setCurrentPageNumber(int currentPageNumber) {
		this.currentPageNumber = currentPageNumber;
	}

	/**
	 * @return the socialContacts
	 */
	public Collection<MUMSSocialContact> getSocialContacts() {
		return socialContacts;
	}

	/**
	 * @param socialContacts the socialContacts to set
	 */
	public void setSocialContacts(Collection<MUMSSocialContact> socialContacts) {
		this.socialContacts = socialContacts;
	}
	
	/**
	 * @return the allFriends
	 */
	public Collection<MUMSSocialContact> getAllFriends() {
		return allFriends;
	}

	/**
	 * @param allFriends the allFriends to set
	 */
	public void setAllFriends(Collection<MUMSSocialContact> allFriends) {
		this.allFriends = allFriends;
	}
	
	@Override
	public String toString() {
		return "MUMSGetSocialContactsResponse{"
				+ "totalPagesNumber=" + totalPagesNumber 
				+ ", currentPageNumber=" + currentPageNumber 
				+ ", socialContacts=" + socialContacts
				+ ", allFriends=" + allFriends
				+ "}";
	}
}
