/*
 * A request that picks one attribute kind and gives its value as a string, e.g. PHONE_NUMBER with
 * a number or PIN with a pin, under the type name "FindSingleUserRequest".
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("FindSingleUserRequest")
public class MUSSFindSingleUserRequest extends MUSSRequest {
	private static final long serialVersionUID = 434385333150117838L;

	/**
	 * Jackson writes enum constants by name by default, so renaming one changes the value sent.
	 */
	public enum SearchAttributeType {
		PHONE_NUMBER,
		PIN
	}

	private SearchAttributeType attributeType;
	private String attributeValue;

	public SearchAttributeType getAttributeType() {
		return attributeType;
	}

	public void setAttributeType(SearchAttributeType attributeType) {
		this.attributeType = attributeType;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}

	@Override
	public String toString() {
		return "MUSSFindSingleUserRequest{" +
				"attributeType=" + attributeType +
				", attributeValue='" + attributeValue + '\'' +
				'}';
	}
}
