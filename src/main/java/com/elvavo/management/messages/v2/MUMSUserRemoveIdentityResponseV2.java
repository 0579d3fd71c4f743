/*
 * Version-2 reply to the remove-identity request, returning a phone number and the identity as
 * plain strings on top of what MUMSResponse provides.
 */
package com.elvavo.management.messages.v2;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSResponse;

@JsonTypeName("UserRemoveIdentityResponseV2")
public class MUMSUserRemoveIdentityResponseV2 extends MUMSResponse {

    /**
     * The name refers to the E.164 phone-number format, but the setter stores whatever string it
     * is given without checking it.
     */
    private String e164PhoneNumber;

    /**
     * The requests carry a structured MUMSUserIdentity, but this field holds the identity as a
     * String, so one cannot be passed directly where the other is expected.
     */
    private String userIdentity;

    public String getE164PhoneNumber() {
        return e164PhoneNumber;
    }

    public void setE164PhoneNumber(String e164PhoneNumber) {
        this.e164PhoneNumber = e164PhoneNumber;
    }

    public String getUserIdentity() {
        return userIdentity;
    }

    public void setUserIdentity(String userIdentity) {
        this.userIdentity = userIdentity;
    }

    @Override
    public String toString() {
        return "MUMSUserRemoveIdentityResponseV2{" +
                "e164PhoneNumber='" + e164PhoneNumber + '\'' +
                ", userIdentity='" + userIdentity + '\'' +
                '}';
    }
}
