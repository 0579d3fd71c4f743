/*
 * A serializable name and value pair of strings, used as a generic attribute by the allocation,
 * profile and identity beans in this document; either part may be null.
 */
package com.elvavo.management.messages.dto;

import java.io.Serializable;

public class MUMSAttribute implements Serializable {
	private static final long serialVersionUID = -1904697621871127808L;

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "MUMSAttribute{" +
				"name='" + name + '\'' +
				", value='" + value + '\'' +
				'}';
	}
}
