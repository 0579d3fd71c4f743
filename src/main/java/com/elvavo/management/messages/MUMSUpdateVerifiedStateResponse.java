/*
 * Response for a verified-state update; it adds no fields to those it inherits.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("UpdateVerifiedStateResponse")
public class MUMSUpdateVerifiedStateResponse extends MUMSResponse {
    
    private static final long serialVersionUID = -8816823702696768710L;
}
