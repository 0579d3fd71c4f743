/*
 * Abstract base for MCES requests. Jackson records the concrete class as a name in an @type
 * property and maps EarnCreditRequest and InviteMappingRequest back to their classes, so JSON
 * whose @type is one of those names is read as that subclass. requestId, username and carrierName
 * are protected, so subclasses read them directly.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "@type")
@JsonSubTypes({
    // These names are the @type values on the wire; renaming one changes the JSON that is produced
    // and accepted.
    @JsonSubTypes.Type(value = MCESEarnCreditRequest.class, name = "EarnCreditRequest"),
    @JsonSubTypes.Type(value = MCESInviteMappingRequest.class, name = "InviteMappingRequest")
})
public abstract class MCESRequest implements Serializable {
    private static final long serialVersionUID = 7611570293787067410L;

    protected String requestId;
    protected String username;
    protected String carrierName;

    // Transient fields are skipped by Java serialization, so a deserialized copy holds null and
    // false here.
    private transient String genericRequestId;
    private transient boolean genericOrigins;

	public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

	public String getCarrierName() {
		return carrierName;
	}

	public void setCarrierName(String carrierName) {
		this.carrierName = carrierName;
	}

    public void setGenericOrigins(boolean genericOrigins) {
        this.genericOrigins = genericOrigins;
    }

    public String getGenericRequestId() {
        return genericRequestId;
    }

    public void setGenericRequestId(String genericRequestId) {
        this.genericRequestId = genericRequestId;
    }
}
