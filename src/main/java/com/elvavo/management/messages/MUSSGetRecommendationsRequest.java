/*
 * Request for recommendations, with no parameters beyond those the request base type supplies.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("GetRecommendationsRequest")
public class MUSSGetRecommendationsRequest extends MUSSRequest {
    
    private static final long serialVersionUID = -6427888782303704551L;

}
