/*
 * Request to deactivate a user, carrying nothing beyond the inherited request fields.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("UserDeactivationRequest")
public class MUMSUserDeactivationRequest extends MUMSRequest {
    
    private static final long serialVersionUID = -8936021033229751762L;

}
