/*
 * Abstract base of the MCES responses. Jackson writes each concrete class's type name into an
 * "@type" property, and on reading maps that name back to one of the subclasses listed below.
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
    // A new response subclass needs its own entry here for its "@type" name to be resolved.
    @JsonSubTypes.Type(value = MCESEarnCreditResponse.class, name = "EarnCreditResponse"),
    @JsonSubTypes.Type(value = MCESInviteMappingResponse.class, name = "InviteMappingResponse")
})
public abstract class MCESResponse implements Serializable {
    private static final long serialVersionUID = -6164440396180472735L;

    protected String requestId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
