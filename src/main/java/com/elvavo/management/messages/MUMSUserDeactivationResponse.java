/*
 * Response to a user deactivation, adding no fields to the inherited ones.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("UserDeactivationResponse")
public class MUMSUserDeactivationResponse extends MUMSResponse {
    
    private static final long serialVersionUID = -5531469816376713046L;

}
