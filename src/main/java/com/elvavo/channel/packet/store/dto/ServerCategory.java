/*
 * Category entry from the store's category listing, filled by Jackson, which skips properties the
 * class lacks.
 */
package com.elvavo.channel.packet.store.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Map;

/**
 * A store category as the server lists it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerCategory implements Serializable {

	private static final long serialVersionUID = -1305832409985626718L;

	private String identifier;
	/**
	 * A single string, unlike the name map of ServerApplying.
	 */
	private String name;
	private String icon;
	/**
	 * An int that stays 0 when the server omits it.
	 */
	private int display;
	/**
	 * String pairs passed through unchanged.
	 */
	private Map<String, String> attributes;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getDisplay() {
		return display;
	}

	public void setDisplay(int display) {
		this.display = display;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		// Prints only the identifier and the name.
		return "ServerCategory{" +
				"identifier=" + identifier +
				", name=" + name +
				'}';
	}
}
