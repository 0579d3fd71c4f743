package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.enums.ValidationType;

/**
 * Asks for a validation code to be sent to the number by the chosen method. The answer is a
 * MUMSNumberValidationResponse whose validationRequestId goes back with the code on signup or
 * verify.
 */
@JsonTypeName("NumberValidationRequest")
public class MUMSNumberValidationRequest extends MUMSRequest {

    private static final long serialVersionUID = 3620971565234718410L;

    private String phoneNumber;
    private String countryCode;
    private String language;
    private ValidationType validationType;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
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

    public ValidationType getValidationType() {
        return validationType;
    }

    public void setValidationType(ValidationType validationType) {
        this.validationType = validationType;
    }
}
