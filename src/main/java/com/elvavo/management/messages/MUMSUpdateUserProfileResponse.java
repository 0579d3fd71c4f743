/*
 * Response to a profile update that adds no fields beyond what it inherits.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("UpdateUserProfileResponse")
public class MUMSUpdateUserProfileResponse extends MUMSResponse {
    
    private static final long serialVersionUID = -1538051904354907493L;
}
