/*
 * A serializable profile query result: a username, a carrier name, a collection of MUMSAttribute
 * pairs and a verified flag, exposed through plain accessors.
 */
package com.elvavo.management.messages.dto;

import java.io.Serializable;
import java.util.Collection;

public class MUMSProfileQueryResponse implements Serializable {
	private static final long serialVersionUID = -1117114640415391420L;

	private String username;
	private String carrierName;
	/**
	 * Stored by reference as the setter gets it and may be null; toString prints each attribute
	 * through MUMSAttribute.toString.
	 */
	private Collection<MUMSAttribute> attributes;
	/**
	 * A primitive, so an unset flag reads as false and the bean cannot express an unknown state.
	 */
	private boolean verified;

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

	public Collection<MUMSAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(Collection<MUMSAttribute> attributes) {
		this.attributes = attributes;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	@Override
	public String toString() {
		return "MUMSProfileQueryResponse{" +
				"username='" + username + '\'' +
				", carrierName='" + carrierName + '\'' +
				", attributes=" + attributes +
				", verified=" + verified +
				'}';
	}
}
