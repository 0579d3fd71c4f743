/*
 * Request to drop one recommendation, naming its target by a username and a carrier name, the same
 * pair of fields the report request in this package uses. Both are unchecked strings that Jackson
 * fills through the accessors, and toString quotes each, so null prints as 'null'.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("RemoveRecommendationRequest")
public class MUSSRemoveRecommendationRequest extends MUSSRequest {
    
    private static final long serialVersionUID = -9188637280270797317L;
    
    private String targetUsername;
    private String targetCarrierName;
    
    public String getTargetUsername() {
        return targetUsername;
    }
    
    public void setTargetUsername(String targetUsername) {
        this.targetUsername = targetUsername;
    }
    
    public String getTargetCarrierName() {
        return targetCarrierName;
    }
    
    public void setTargetCarrierName(String targetCarrierName) {
        this.targetCarrierName = targetCarrierName;
    }
    
    @Override
    public String toString() {
        return "MUSSRemoveRecommendationRequest{" + "targetUsername='" + targetUsername + '\'' + ", targetCarrierName='"
                + targetCarrierName + '\'' + '}';
    }
}
