/*
 * Serializable pair holding a phone number as written in an address book and a normalized form of
 * it.
 */
package com.elvavo.management.messages.dto;

import java.io.Serializable;

public class MUMSPhoneInAddressBook implements Serializable {
	private static final long serialVersionUID = 716269145217271431L;
	
	private String phoneNumber;
	/**
	 * Set on its own with no link to phoneNumber: nothing here derives one from the other, so
	 * callers must keep the two in step.
	 */
	private String normalizedNumber;
	
	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	public String getNormalizedNumber() {
		return normalizedNumber;
	}
	
	public void setNormalizedNumber(String normalizedNumber) {
		this.normalizedNumber = normalizedNumber;
	}
	
	@Override
	public String toString() {
		return "MUMSPhoneInAddressBook{" +
				"phoneNumber='" + phoneNumber + '\'' +
				", normalizedNumber='" + normalizedNumber + '\'' +
				'}';
	}
}
