/*
 * Response holding a list of user details paired with location data, exposed under the
 * recommendations key.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.UserDetailsWithLocation;

import java.util.ArrayList;
import java.util.List;

@JsonTypeName("FindUsersByLocationResponse")
public class MUSSFindUsersByLocationResponse extends MUSSResponse {
    
    private static final long serialVersionUID = -2617900677703830880L;
    /**
     * Starts as an empty ArrayList, so a fresh response serializes [] and callers may add to the
     * list the getter returns; the setter or a JSON null can still make it null.
     */
    private List<UserDetailsWithLocation> recommendations = new ArrayList<UserDetailsWithLocation>();
    
    public List<UserDetailsWithLocation> getRecommendations() {
        return recommendations;
    }
    
    public void setRecommendations(List<UserDetailsWithLocation> recommendations) {
        this.recommendations = recommendations;
    }
    
    @Override
    public String toString() {
        return "MUSSFindUsersByLocationResponse{" + "recommendations=" + recommendations + '}';
    }
}
