/*
 * Version-2 request that verifies a user identity with a validation code. It also carries the
 * carrier, the validation request id and type, a non-verified-mode flag, an inet address string
 * and a language. Like the other v2 messages, it is a mutable Jackson bean tagged by type name,
 * and it stores every value without checks.
 */
package com.elvavo.management.messages.v2;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSRequest;

@JsonTypeName("UserVerifyRequestV2")
public class MUMSUserVerifyRequestV2 extends MUMSRequest {

    private String carrierIdentifier;

    private String validationCode;

    private String validationRequestId;

    /**
     * Written through the setter below. This class defines no getter for it, so toString is the
     * place where it is read back.
     */
    private boolean nonVerifiedMode;

    private String validationType;

    /**
     * A structured MUMSUserIdentity, printed through its own toString.
     */
    private MUMSUserIdentity userIdentity;

    private String inetAddress;

    /**
     * Named language here, while the signup request calls its equivalent field
     * userSelectedLanguage.
     */
    private String language;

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

    public void setNonVerifiedMode(boolean nonVerifiedMode) {
        this.nonVerifiedMode = nonVerifiedMode;
    }

    public String getValidationType() {
        return validationType;
    }

    public void setValidationType(String validationType) {
        this.validationType = validationType;
    }

    public MUMSUserIdentity getUserIdentity() {
        return userIdentity;
    }

    public void setUserIdentity(MUMSUserIdentity userIdentity) {
        this.userIdentity = userIdentity;
    }

    public String getInetAddress() {
        return inetAddress;
    }

    public void setInetAddress(String inetAddress) {
        this.inetAddress = inetAddress;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public String toString() {
        // Prints requestId and deviceId, which are not declared in this class and so come from
        // MUMSRequest, mixed in with this class's own fields.
        return "MUMSUserVerifyRequestV2{" +
                "requestId='" + requestId + '\'' +
                ", carrierIdentifier='" + carrierIdentifier + '\'' +
                ", validationCode='" + validationCode + '\'' +
                ", validationRequestId='" + validationRequestId + '\'' +
                ", nonVerifiedMode=" + nonVerifiedMode +
                ", validationType='" + validationType + '\'' +
                ", userIdentity=" + userIdentity +
                ", deviceId=" + deviceId +
                ", inetAddress='" + inetAddress + '\'' +
                ", language='" + language + '\'' +
                '}';
    }
}
