/*
 * Version-2 reply to the add-identity request: a bean holding one MUMSUserIdentity on top of
 * whatever MUMSResponse provides, tagged with its own Jackson type name. Its toString prints only
 * this class's field, not inherited ones.
 */
package com.elvavo.management.messages.v2;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSResponse;

@JsonTypeName("UserAddIdentityResponseV2")
public class MUMSUserAddIdentityResponseV2 extends MUMSResponse {

    private MUMSUserIdentity userIdentity;

    public MUMSUserIdentity getUserIdentity() {
        return userIdentity;
    }

    public void setUserIdentity(MUMSUserIdentity userIdentity) {
        this.userIdentity = userIdentity;
    }

    @Override
    public String toString() {
        return "MUMSUserAddIdentityResponseV2{" +
                "userIdentity=" + userIdentity +
                '}';
    }
}
