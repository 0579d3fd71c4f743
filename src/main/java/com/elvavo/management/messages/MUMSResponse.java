/*
 * Keeps only a requestId for every management response; Jackson adds the subclass's type name as
 * "@type" next to it.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Base of the management responses; each subclass names its "@type" with JsonTypeName.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public abstract class MUMSResponse implements Serializable {
	private static final long serialVersionUID = -2311872371624817361L;

	protected String requestId;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * The subclasses shown here override this without calling it, so their output omits requestId.
	 */
	@Override
	public String toString() {
		return "MUMSResponse{" +
				"requestId='" + requestId + '\'' +
				'}';
	}
}
