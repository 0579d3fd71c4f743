/*
 * A serializable pair of an address book contact's uid and one phone number, with plain accessors;
 * either field may be null, and toString then prints 'null' for it.
 */
package com.elvavo.management.messages.dto;

import java.io.Serializable;

public class MUMSABContactInAddressBook implements Serializable {
	private static final long serialVersionUID = 4216139453308696430L;

	private String uid;
	private String phoneNumber;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@Override
	public String toString() {
		return "MUMSABContactInAddressBook{" +
				"uid='" + uid + '\'' +
				", phoneNumber='" + phoneNumber + '\'' +
				'}';
	}
}
