/*
 * A serializable user identity: an identifier, a string naming the identifier's type, a country
 * code, and a collection of profile attributes held as MUMSAttribute pairs.
 */
package com.elvavo.management.messages.v2;

import com.elvavo.management.messages.dto.MUMSAttribute;
import java.io.Serializable;
import java.util.Collection;

public class MUMSUserIdentity implements Serializable {
	private static final long serialVersionUID = -4295755564851878574L;

	private String identifier;
	/**
	 * The identifier type is free text rather than an enum, so no set of allowed values is checked
	 * here.
	 */
	private String identifierType;
	private String countryCode;
	/**
	 * Kept by reference from the setter and may be null or empty; toString prints the collection's
	 * own form, for example [MUMSAttribute{name='a', value='b'}].
	 */
	private Collection<MUMSAttribute> profileAttributes;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifierType() {
		return identifierType;
	}

	public void setIdentifierType(String identifierType) {
		this.identifierType = identifierType;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public Collection<MUMSAttribute> getProfileAttributes() {
		return profileAttributes;
	}

	public void setProfileAttributes(Collection<MUMSAttribute> profileAttributes) {
		this.profileAttributes = profileAttributes;
	}

	@Override
	public String toString() {
		return "MUMSUserIdentity{" +
				"identifier='" + identifier + '\'' +
				", identifierType='" + identifierType + '\'' +
				", countryCode='" + countryCode + '\'' +
				", profileAttributes=" + profileAttributes +
				'}';
	}
}
