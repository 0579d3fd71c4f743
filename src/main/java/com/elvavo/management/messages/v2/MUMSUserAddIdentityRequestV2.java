/*
 * Carries a version-2 request that adds an identity to a user: the MUMSUserIdentity plus the
 * validation details that go with it (code, validation request id, validation type and carrier).
 * It is a plain mutable bean. Each field has a getter and a setter, and nothing is validated or
 * defaulted. Jackson maps it by property name and uses the type name below to pick this class when
 * its base request is handled polymorphically.
 */
package com.elvavo.management.messages.v2;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSRequest;

/**
 * Jackson treats this name as the logical subtype id, so renaming it changes what is written to
 * and read from the wire.
 */
@JsonTypeName("UserAddIdentityRequestV2")
public class MUMSUserAddIdentityRequestV2 extends MUMSRequest {

    private String carrierIdentifier;

    private String validationCode;

    private String validationRequestId;

    private String validationType;

    /**
     * This is a primitive boolean, so it stays false when the flag is absent from the input,
     * rather than being null.
     */
    private boolean nonVerifiedMode;

    private MUMSUserIdentity userIdentity;


    public String getCarrierIdentifier() {
        return carrierIdentifier;
    }

    public void setCarrierIdentifier(String carrierIdentifier) {
        this.carrierIdentifier = carrierIdentifier;
    }

    public String getValidationCode() {
        return validationCode;
    }

    public void setValidationCode(String validationCode) {
        this.validationCode = validationCode;
    }

    public String getValidationRequestId() {
        return validationRequestId;
    }

    public void setValidationRequestId(String validationRequestId) {
        this.validationRequestId = validationRequestId;
    }

    public String getValidationType() {
        return validationType;
    }

    public void setValidationType(String validationType) {
        this.validationType = validationType;
    }

    public boolean getNonVerifiedMode() {
        return nonVerifiedMode;
    }

    public void setNonVerifiedMode(boolean nonVerifiedMode) {
        this.nonVerifiedMode = nonVerifiedMode;
    }

    public MUMSUserIdentity getUserIdentity() {
        return userIdentity;
    }

    public void setUserIdentity(MUMSUserIdentity userIdentity) {
        this.userIdentity = userIdentity;
    }

    @Override
    public String toString() {
        return "MUMSUserAddIdentityRequestV2{" +
                "carrierIdentifier='" + carrierIdentifier + '\'' +
                ", validationCode='" + validationCode + '\'' +
                ", validationRequestId='" + validationRequestId + '\'' +
                ", validationType='" + validationType + '\'' +
                ", nonVerifiedMode=" + nonVerifiedMode +
                ", userIdentity=" + userIdentity +
                '}';
    }
}
