/*
 * Version-2 signup reply that adds nothing to MUMSUserSignupResponse except its own Jackson type
 * name.
 */
package com.elvavo.management.messages.v2;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSUserSignupResponse;

@JsonTypeName("UserSignupResponseV2")
public class MUMSUserSignupResponseV2 extends MUMSUserSignupResponse {

}
