/*
 * Version-2 request to remove an identity from a user, holding just the MUMSUserIdentity to remove
 * alongside what MUMSRequest supplies. Its toString prints only that identity, so the inherited
 * requestId is not shown.
 */
package com.elvavo.management.messages.v2;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSRequest;

@JsonTypeName("UserRemoveIdentityRequestV2")
public class MUMSUserRemoveIdentityRequestV2 extends MUMSRequest {

    private MUMSUserIdentity userIdentity;

    public MUMSUserIdentity getUserIdentity() {
        return userIdentity;
    }

    public void setUserIdentity(MUMSUserIdentity userIdentity) {
        this.userIdentity = userIdentity;
    }

    @Override
    public String toString() {
        return "MUMSUserRemoveIdentityRequestV2{" +
                "userIdentity=" + userIdentity +
                '}';
    }
}
