/*
 * Signup request gathering what a client sends to register: a phone number with country code and
 * language, a validation request id and SMS code, the chosen ValidationType, two mode flags, the
 * device description, the source address and the initial profile attributes. Jackson maps each
 * field through its getter and setter; the class holds no logic and checks nothing, so any of
 * these may arrive null.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSMobileDevice;
import com.elvavo.management.messages.enums.ValidationType;

import java.util.Collection;

@JsonTypeName("UserSignupRequest")
public class MUMSUserSignupRequest extends MUMSRequest {
    
    private static final long serialVersionUID = -8818834804082670204L;
    
    private String validationRequestId;
    private String smsValidationCode;
    private String phoneNumber;
    private String sourceIP;
    private String countryCode;
    private String language;
    /**
     * Primitive booleans default to false, so a request that omits passiveValidation or
     * nonVerifiedMode reads the same as one that sets them false.
     */
    private boolean passiveValidation;
    private boolean nonVerifiedMode;
    private MUMSMobileDevice deviceInformation;
    private Collection<MUMSAttribute> userProfile;
    private ValidationType validationType;
    
    public Collection<MUMSAttribute> getUserProfile() {
        return userProfile;
    }
    
    public void setUserProfile(Collection<MUMSAttribute> userProfile) {
        this.userProfile = userProfile;
    }
    
    /**
     * Jackson accepts a get prefix on a boolean getter, so the JSON key is nonVerifiedMode, just
     * as it would be with an is prefix.
     */
    public boolean getNonVerifiedMode() {
        return nonVerifiedMode;
    }
    
    public void setNonVerifiedMode(boolean nonVerifiedMode) {
        this.nonVerifiedMode = nonVerifiedMode;
    }
    
    public String getValidationRequestId() {
        return validationRequestId;
    }
    
    /**
     * The parameter name differs from the field, but the property name comes from the method, so
     * the JSON key stays validationRequestId.
     */
    public void setValidationRequestId(String validationId) {
        this.validationRequestId = validationId;
    }
    
    public String getSmsValidationCode() {
        return smsValidationCode;
    }
    
    public void setSmsValidationCode(String smsValidationCode) {
        this.smsValidationCode = smsValidationCode;
    }
    
    public MUMSMobileDevice getDeviceInformation() {
        return deviceInformation;
    }
    
    public void setDeviceInformation(MUMSMobileDevice deviceInformation) {
        this.deviceInformation = deviceInformation;
    }
    
    public String getPhoneNumber() {
        return phoneNumber;
    }
    
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    
    public String getSourceIP() {
        return sourceIP;
    }
    
    public void setSourceIP(String sourceIP) {
        this.sourceIP = sourceIP;
    }
    
    public String getCountryCode() {
        return countryCode;
    }
    
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
    
    public String getLanguage() {
        return language;
    }
    
    public void setLanguage(String language) {
        this.language = language;
    }
    
    public boolean getPassiveValidation() {
        return passiveValidation;
    }
    
    public void setPassiveValidation(boolean passiveValidation) {
        this.passiveValidation = passiveValidation;
    }
    
    public ValidationType getValidationType() {
        return validationType;
    }
    
    public void setValidationType(ValidationType validationType) {
        this.validationType = validationType;
    }
    
    /**
     * Fields are listed in an order that differs from their declaration, with nonVerifiedMode
     * after deviceInformation; strings are quoted, flags are printed bare, and nested objects use
     * their own toString.
     */
    @Override
    public String toString() {
        return "MUMSUserSignupRequest{" + "validationRequestId='" + validationRequestId + '\'' + ", smsValidationCode='"
                + smsValidationCode + '\'' + ", phoneNumber='" + phoneNumber + '\'' + ", sourceIP='" + sourceIP + '\''
                + ", countryCode='" + countryCode + '\'' + ", language='" + language + '\'' + ", passiveValidation="
                + passiveValidation + ", deviceInformation=" + deviceInformation + ", nonVerifiedMode="
                + nonVerifiedMode + ", userProfile=" + userProfile + ", validationType=" + validationType + '}';
    }
}
