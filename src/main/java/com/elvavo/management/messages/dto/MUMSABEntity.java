/*
 * Serializable base that holds a phone number and a collection of address-book contacts. Jackson
 * adds an "@type" name on write so that subclasses such as MUMSABUser and MUMSABAdditionalIdentity
 * can be rebuilt as their own type.
 */
package com.elvavo.management.messages.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Collection;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public class MUMSABEntity implements Serializable {
	private static final long serialVersionUID = -3215719593824890440L;
	

	protected String phoneNumber;
	private Collection<MUMSABContactInAddressBook> contactsInAddressBook;

	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Returns the stored collection itself and not a copy, so a caller who changes it changes this
	 * entity. It is null until set.
	 */
	public Collection<MUMSABContactInAddressBook> getContactsInAddressBook() {
		return contactsInAddressBook;
	}

	public void setContactsInAddressBook(Collection<MUMSABContactInAddressBook> contactsInAddressBook) {
		this.contactsInAddressBook = contactsInAddressBook;
	}

	@Override
	public String toString() {
		return "MUMSABEntity{" +
				"phoneNumber='" + phoneNumber + '\'' +
				", contactsInAddressBook=" + contactsInAddressBook +
				'}';
	}
}
