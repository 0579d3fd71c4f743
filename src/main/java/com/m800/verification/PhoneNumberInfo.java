/*
 * Bundles a default phone number and country code with the full country list, and offers linear
 * lookups by call code or ISO code.
 */
package com.m800.verification;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PhoneNumberInfo {
    private List<M800CountryCode> allCountryCodes;
    private String defaultPhoneNumber;
    private M800CountryCode defaultCountryCode;

    public PhoneNumberInfo(M800CountryCode defaultCountryCode,
                           String defaultPhoneNumber,
                           M800CountryCode[] allCountryCodes) {
        // Arrays.asList wraps the caller's array without copying, so later writes to that array
        // show through; a null array throws NullPointerException.
        this.allCountryCodes = Arrays.asList(allCountryCodes);
        this.defaultPhoneNumber = defaultPhoneNumber;
        this.defaultCountryCode = defaultCountryCode;
    }

    public List<M800CountryCode> getAllCountryCodes() {
        return Collections.unmodifiableList(allCountryCodes);
    }

    public M800CountryCode getCountryCodeWithCallCode(int callCode) {
        // Returns the first match in list order, so with duplicate call codes the earlier entry
        // wins; no match gives null.
        for (M800CountryCode cc : allCountryCodes) {
            if (callCode == cc.getCallCode()) {
                return cc;
            }
        }
        return null;
    }

    public M800CountryCode getCountryCodeWithCountryIso(String countryCode) {
        for (M800CountryCode cc : allCountryCodes) {
            // Calls equals on the argument, so passing null throws NullPointerException rather
            // than returning null.
            if (countryCode.equals(cc.getCountryCode())) {
                return cc;
            }
        }
        return null;
    }

    public M800CountryCode getDefaultCountryCode() {
        return defaultCountryCode;
    }

    public String getDefaultPhoneNumber() {
        return defaultPhoneNumber;
    }
}
