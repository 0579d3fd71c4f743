/*
 * Serializable profile query that names a user by username and carrier name. It holds a collection
 * of requested attribute names and a separate boolean flag for all attributes.
 */
package com.elvavo.management.messages.dto;

import java.io.Serializable;
import java.util.Collection;

public class MUMSProfileQuery implements Serializable {
	private static final long serialVersionUID = 5290734956174461155L;

	private String username;
	private String carrierName;
	/**
	 * May be null. Nothing here checks it against allAttributes, so both can be set at once.
	 */
	private Collection<String> requestedAttributes;
	
	/**
	 * Primitive, so it is false unless set. Jackson maps it as "allAttributes" through
	 * isAllAttributes and setAllAttributes.
	 */
	private boolean allAttributes;
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getCarrierName() {
		return carrierName;
	}
	
	public void setCarrierName(String carrierName) {
		this.carrierName = carrierName;
	}
	
	public Collection<String> getRequestedAttributes() {
		return requestedAttributes;
	}
	
	public void setRequestedAttributes(Collection<String> requestedAttributes) {
		this.requestedAttributes = requestedAttributes;
	}
	
	public boolean isAllAttributes() {
		return allAttributes;
	}
	
	public void setAllAttributes(boolean allAttributes) {
		this.allAttributes = allAttributes;
	}

	@Override
	public String toString() {
		return "MUMSProfileQuery{" +
				"username='" + username + '\'' +
				", carrierName='" + carrierName + '\'' +
				", requestedAttributes=" + requestedAttributes +
				", allAttributes=" + allAttributes +
				'}';
	}
}
