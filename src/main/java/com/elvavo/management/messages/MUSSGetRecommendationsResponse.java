/*
 * Response carrying a list of user recommendations under the recommendations key.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.UserRecommendation;

import java.util.List;

@JsonTypeName("GetRecommendationsResponse")
public class MUSSGetRecommendationsResponse extends MUSSResponse {
    
    private static final long serialVersionUID = 2153493462359152702L;
    /**
     * No initial value, unlike the location response, so an unfilled response holds null here and
     * callers must check before iterating.
     */
    private List<UserRecommendation> recommendations;
    
    public List<UserRecommendation> getRecommendations() {
        return recommendations;
    }
    
    public void setRecommendations(List<UserRecommendation> recommendations) {
        this.recommendations = recommendations;
    }
    
    @Override
    public String toString() {
        return "MUSSGetRecommendationsResponse{" + "recommendations=" + recommendations + '}';
    }
}
