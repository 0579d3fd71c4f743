/*
 * A serializable address book contact: a uid, a first name, and collections of phone entries and
 * email addresses, with plain accessors.
 */
package com.elvavo.management.messages.dto;

import java.io.Serializable;
import java.util.Collection;

public class MUMSContactInAddressBook implements Serializable {
	private static final long serialVersionUID = 3724372091230569809L;

	private String uid;
	private String firstName;
	/**
	 * The setter stores the collection reference it receives, not a copy, so later changes by the
	 * caller show here; it may be null or empty, and toString relies on each
	 * MUMSPhoneInAddressBook's own toString.
	 */
	private Collection<MUMSPhoneInAddressBook> phoneNumbers;
	/**
	 * The same holds for the email addresses: the reference is stored as given and may be null.
	 */
	private Collection<String> emailAddresses;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public Collection<MUMSPhoneInAddressBook> getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoneNumbers(Collection<MUMSPhoneInAddressBook> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public Collection<String> getEmailAddresses() {
		return emailAddresses;
	}

	public void setEmailAddresses(Collection<String> emailAddresses) {
		this.emailAddresses = emailAddresses;
	}

	@Override
	public String toString() {
		return "MUMSContactInAddressBook{" +
				"uid='" + uid + '\'' +
				", firstName='" + firstName + '\'' +
				", phoneNumbers=" + phoneNumbers +
				", emailAddresses=" + emailAddresses +
				'}';
	}
}
