/*
 * Request carrying a collection of preference attributes to store, plus a respondTo value that
 * lives only in memory and is left out of JSON.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;

import java.util.Collection;

@JsonTypeName("UserPreferencesRequest")
public class MUMSUserPreferencesRequest extends MUMSRequest {
    
    private static final long serialVersionUID = -4238861904664851517L;
    
    private Collection<MUMSPreferenceAttribute> attributes;
    
    /**
     * Ignoring the field removes the whole property from Jackson's view, and the public accessors
     * do not bring it back, so any value must be set in code after deserialization.
     */
    @JsonIgnore
    private String respondTo;
    
    public String getRespondTo() {
        return respondTo;
    }
    
    public void setRespondTo(String respondTo) {
        this.respondTo = respondTo;
    }
    
    public Collection<MUMSPreferenceAttribute> getAttributes() {
        return attributes;
    }
    
    public void setAttributes(Collection<MUMSPreferenceAttribute> preferenceAttributes) {
        this.attributes = preferenceAttributes;
    }
    
    @Override
    public String toString() {
        return "MUMSUserPreferencesRequest{" + "attributes=" + attributes + ", respondTo='" + respondTo + '\'' + '}';
    }
}
