/*
 * Version-2 signup request: a mutable bean that gathers everything the signup call sends. That
 * covers the user identity, the validation code, request id and type, the carrier, the mobile
 * device description, an inet address string, the SDK version, the chosen language and an
 * elvavoId. Setters store values exactly as given. Nothing here checks that the validation fields
 * agree with each other or that any field is set. Jackson binds it by property name and picks this
 * class from the UserSignupRequestV2 type name.
 */
package com.elvavo.management.messages.v2;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSRequest;
import com.elvavo.management.messages.dto.MUMSMobileDevice;

@JsonTypeName("UserSignupRequestV2")
public class MUMSUserSignupRequestV2 extends MUMSRequest {

    private String carrierIdentifier;
    private String elvavoId;
    private String validationCode;
    private String validationRequestId;
    /**
     * This is a primitive, so input without this field leaves it false. The getter uses the getX
     * form, which Jackson still maps to the property nonVerifiedMode.
     */
    private boolean nonVerifiedMode;
    private String sdkVersion;
    private MUMSUserIdentity userIdentity;
    /**
     * MUMSMobileDevice comes from the dto package and is printed through its own toString.
     */
    private MUMSMobileDevice mobileDevice;
    /**
     * Kept as a String rather than an InetAddress, so no parsing or lookup happens when it is set.
     */
    private String inetAddress;
    private String userSelectedLanguage;
    private String validationType;

    public String getCarrierIdentifier() {
        return carrierIdentifier;
    }

    public void setCarrierIdentifier(String carrierIdentifier) {
        this.carrierIdentifier = carrierIdentifier;
    }

    public String getElvavoId() {
        return elvavoId;
    }

    public void setElvavoId(String elvavoId) {
        this.elvavoId = elvavoId;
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

    public boolean getNonVerifiedMode() {
        return nonVerifiedMode;
    }

    public void setNonVerifiedMode(boolean nonVerifiedMode) {
        this.nonVerifiedMode = nonVerifiedMode;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public MUMSUserIdentity getUserIdentity() {
        return userIdentity;
    }

    public void setUserIdentity(MUMSUserIdentity userIdentity) {
        this.userIdentity = userIdentity;
    }

    public MUMSMobileDevice getMobileDevice() {
        return mobileDevice;
    }

    public void setMobileDevice(MUMSMobileDevice mobileDevice) {
        this.mobileDevice = mobileDevice;
    }

    public String getInetAddress() {
        return inetAddress;
    }

    public void setInetAddress(String inetAddress) {
        this.inetAddress = inetAddress;
    }

    public String getUserSelectedLanguage() {
        return userSelectedLanguage;
    }

    public void setUserSelectedLanguage(String userSelectedLanguage) {
        this.userSelectedLanguage = userSelectedLanguage;
    }

    public String getValidationType() {
        return validationType;
    }

    public void setValidationType(String validationType) {
        this.validationType = validationType;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order. Inherited fields such as requestId are left
        // out, whereas the verify request's toString includes them.
        return "MUMSUserSignupRequestV2{" +
                "carrierIdentifier='" + carrierIdentifier + '\'' +
                ", elvavoId='" + elvavoId + '\'' +
                ", validationCode='" + validationCode + '\'' +
                ", validationRequestId='" + validationRequestId + '\'' +
                ", nonVerifiedMode=" + nonVerifiedMode +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", userIdentity=" + userIdentity +
                ", mobileDevice=" + mobileDevice +
                ", inetAddress='" + inetAddress + '\'' +
                ", userSelectedLanguage='" + userSelectedLanguage + '\'' +
                ", validationType='" + validationType + '\'' +
                '}';
    }
}
