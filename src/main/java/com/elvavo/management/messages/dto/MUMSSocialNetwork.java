/*
 * A serializable pairing of a social network type with a SocialIntegrationMethod, both enums from
 * the shared enums package and both null until set.
 */
package com.elvavo.management.messages.dto;

import com.elvavo.management.messages.enums.SocialIntegrationMethod;
import com.elvavo.management.messages.enums.SocialNetworkType;
import java.io.Serializable;

public class MUMSSocialNetwork implements Serializable {
	private static final long serialVersionUID = -1435673608509431538L;

	private SocialNetworkType networkType;
	private SocialIntegrationMethod integrationMethod;

	public SocialNetworkType getNetworkType() {
		return networkType;
	}

	public void setNetworkType(SocialNetworkType networkType) {
		this.networkType = networkType;
	}

	public SocialIntegrationMethod getIntegrationMethod() {
		return integrationMethod;
	}

	public void setIntegrationMethod(SocialIntegrationMethod integrationMethod) {
		this.integrationMethod = integrationMethod;
	}

	/**
	 * Prints the enum constants by name, for example networkType=null when the field is unset.
	 */
	@Override
	public String toString() {
		return "MUMSSocialNetwork{" +
				"networkType=" + networkType +
				", integrationMethod=" + integrationMethod +
				'}';
	}
}
