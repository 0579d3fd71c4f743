/*
 * Abstract serializable base that holds one request id string for user sourcing responses. Jackson
 * picks the concrete subclass from the "@type" property when reading and writes that property when
 * writing.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Base of the user sourcing responses; each subclass names its "@type" with JsonTypeName.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public abstract class MUSSResponse implements Serializable {
	private static final long serialVersionUID = 3381559630744130627L;

	/**
	 * Protected, so subclasses can set it directly as well as through the setter. It stays null
	 * until set, and toString then prints requestId='null'.
	 */
	protected String requestId;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	@Override
	public String toString() {
		return "MUSSResponse{" +
				"requestId='" + requestId + '\'' +
				'}';
	}
}
