/*
 * A serializable preference change: a name, a value and an AttributeAction tag, with plain
 * accessors.
 */
package com.elvavo.management.messages.dto;

import com.elvavo.management.messages.enums.AttributeAction;
import java.io.Serializable;

public class MUMSPreferenceAttribute implements Serializable {
	private static final long serialVersionUID = -2554500577374080561L;

	private String name;
	private String value;
	/**
	 * Null until set; toString prints the enum constant's name, or 'null' when the action is
	 * unset.
	 */
	private AttributeAction action;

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

	public AttributeAction getAction() {
		return action;
	}

	public void setAction(AttributeAction action) {
		this.action = action;
	}

	@Override
	public String toString() {
		return "MUMSPreferenceAttribute{" +
				"name='" + name + '\'' +
				", value='" + value + '\'' +
				", action=" + action +
				'}';
	}
}
