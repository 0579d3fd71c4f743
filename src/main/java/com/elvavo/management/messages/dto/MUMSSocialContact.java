/*
 * A serializable contact from a social network: its SocialNetworkType, the user id on that network
 * and a name in up to three parts. MUMSSocialUserContact extends it without adding fields.
 */
package com.elvavo.management.messages.dto;

import com.elvavo.management.messages.enums.SocialNetworkType;
import java.io.Serializable;

public class MUMSSocialContact implements Serializable {
	private static final long serialVersionUID = -3723848057474988368L;

	private SocialNetworkType networkType;
	private String userId;
	/**
	 * A single field holds either a first name or a whole name; this class does not split a full
	 * name into the other two parts.
	 */
	private String firstNameOrFullName;
	private String middleName;
	private String lastName;

	public SocialNetworkType getNetworkType() {
		return networkType;
	}

	public void setNetworkType(SocialNetworkType networkType) {
		this.networkType = networkType;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFirstNameOrFullName() {
		return firstNameOrFullName;
	}

	public void setFirstNameOrFullName(String firstNameOrFullName) {
		this.firstNameOrFullName = firstNameOrFullName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * Every name part is quoted in the output and an unset one shows as 'null', for example
	 * firstNameOrFullName='Ann', middleName='null'.
	 */
	@Override
	public String toString() {
		return "MUMSSocialContact{" +
				"networkType=" + networkType +
				", userId='" + userId + '\'' +
				", firstNameOrFullName='" + firstNameOrFullName + '\'' +
				", middleName='" + middleName + '\'' +
				", lastName='" + lastName + '\'' +
				'}';
	}
}
