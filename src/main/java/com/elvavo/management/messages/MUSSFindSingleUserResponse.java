/*
 * Response returning one user's details in a single result property, which is null until set; it
 * adds no other fields to the inherited ones.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.UserDetails;

@JsonTypeName("FindSingleUserResponse")
public class MUSSFindSingleUserResponse extends MUSSResponse {
    
    private static final long serialVersionUID = -9152744230378258285L;
    
    private UserDetails result;
    
    public UserDetails getResult() {
        return result;
    }
    
    public void setResult(UserDetails result) {
        this.result = result;
    }
}
