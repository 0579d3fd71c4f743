/*
 * A response holding preferences as a map of string keys to string values, under the type name
 * "GetUserPreferencesResponse".
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import java.util.Map;

@JsonTypeName("GetUserPreferencesResponse")
public class MUMSGetUserPreferencesResponse extends MUMSResponse {
	private static final long serialVersionUID = 4269179939641755239L;

	/**
	 * Null until set; the setter stores the given map itself, not a copy.
	 */
	private Map<String, String> preferences;

	public Map<String, String> getPreferences() {
		return preferences;
	}

	public void setPreferences(Map<String, String> preferences) {
		this.preferences = preferences;
	}

	@Override
	public String toString() {
		return "MUMSGetUserPreferencesResponse{" +
				"preferences=" + preferences +
				'}';
	}
}
