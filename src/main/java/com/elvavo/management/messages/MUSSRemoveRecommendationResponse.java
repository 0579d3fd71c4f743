/*
 * Acknowledgement of a recommendation removal, adding no fields to those it inherits.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("RemoveRecommendationResponse")
public class MUSSRemoveRecommendationResponse extends MUSSResponse {
    
    private static final long serialVersionUID = 3869199937291736135L;

}
