/*
 * Inherits the signup response's E.164 phone number field under the Jackson type name
 * AdditionIdentityRemoveResponse.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("AdditionIdentityRemoveResponse")
public class MUMSAdditionIdentityRemoveResponse extends MUMSAdditionIdentitySignupResponse {
}
