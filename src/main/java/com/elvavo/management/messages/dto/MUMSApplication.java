/*
 * A serializable bean naming an application by identifier and key, with its version kept as three
 * separate int parts; toString lists all five fields.
 */
package com.elvavo.management.messages.dto;

import java.io.Serializable;

public class MUMSApplication implements Serializable {
	private static final long serialVersionUID = -458230110784927037L;

	private String identifier;
	private String applicationKey;
	/**
	 * Major, minor and patch are separate ints that default to 0 when unset, so an unset version
	 * reads as 0.0.0; setting 2, 5 and 1 gives versionMajor=2, versionMinor=5, versionPatch=1 in
	 * toString.
	 */
	private int versionMajor;
	private int versionMinor;
	private int versionPatch;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getApplicationKey() {
		return applicationKey;
	}

	public void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	public int getVersionMajor() {
		return versionMajor;
	}

	public void setVersionMajor(int versionMajor) {
		this.versionMajor = versionMajor;
	}

	public int getVersionMinor() {
		return versionMinor;
	}

	public void setVersionMinor(int versionMinor) {
		this.versionMinor = versionMinor;
	}

	public int getVersionPatch() {
		return versionPatch;
	}

	public void setVersionPatch(int versionPatch) {
		this.versionPatch = versionPatch;
	}

	@Override
	public String toString() {
		return "MUMSApplication{" +
				"identifier='" + identifier + '\'' +
				", applicationKey='" + applicationKey + '\'' +
				", versionMajor=" + versionMajor +
				", versionMinor=" + versionMinor +
				", versionPatch=" + versionPatch +
				'}';
	}
}
