/*
 * Abstract base of the social requests. On top of the general request fields, each subclass
 * carries a network type, a social id and a collection of network-specific attributes.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSRequest;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.enums.SocialNetworkType;

import java.util.Collection;

/**
 * The class is abstract, so Jackson can build only its concrete subclasses, each of which declares
 * its own type name.
 */
@JsonTypeName(value="SocialRequest")
public abstract class MUMSSocialRequest extends MUMSRequest {
	private static final long serialVersionUID = -8651373859976340091L;
    /**
     * Protected, like socialId, so subclasses may read or assign it directly without going through
     * the setters.
     */
    protected SocialNetworkType networkType;
	protected String socialId;
	/**
	 * Private, unlike the two fields above, so subclasses reach it only through the accessors.
	 */
	private Collection<MUMSAttribute> networkSpecificAttributes;

	/**
	 * @return the networkType
	 */
	public SocialNetworkType getNetworkType() {
		return networkType;
	}

	/**
	 * @param networkType the networkType to set
	 */
	public void setNetworkType(SocialNetworkType networkType) {
		this.networkType = networkType;
	}

	/**
	 * @return the socialId
	 */
	public String getSocialId() {
		return socialId;
	}

	/**
	 * @param socialId the socialId to set
	 */
	public void setSocialId(String socialId) {
		this.socialId = socialId;
	}
	
	/**
	 * @return the networkSpecificAttributes
	 */
	public Collection<MUMSAttribute> getNetworkSpecificAttributes() {
		return networkSpecificAttributes;
	}
	/**
	 * @param networkSpecificAttributes the networkSpecificAttributes to set
	 */
	public void setNetworkSpecificAttributes(Collection<MUMSAttribute> networkSpecificAttributes) {
		this.networkSpecificAttributes = networkSpecificAttributes;
	}
		
	@Override
	public String toString() {
		return "MUMSSocialRequest{"
				+ "networkType=" + networkType 
				+ ", socialId='" + socialId + "\'"
				+ ", networkSpecificAttributes=" + networkSpecificAttributes
				+ "}";
	}
}
