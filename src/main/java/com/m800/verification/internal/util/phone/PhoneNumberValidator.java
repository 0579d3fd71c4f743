/*
 * Checks a phone number against a regular expression chosen by country code, with fixed patterns
 * for 86, 91 and 852 and a generic rule of 5 to 15 digits otherwise.
 */
package com.m800.verification.internal.util.phone;

public class PhoneNumberValidator implements PhoneNumberMatcher {

    private PhonePatternProvider patternProvider = new PhonePatternProvider();

    private static class PhonePatternProvider {
        String getPattern(int countryCode) {

            String pattern = "";

            switch (countryCode) {
                case 86:
                    pattern = "^1\\d{10}";
                    break;
                case 91:
                    pattern = "^[789]\\d{9}";
                    break;
                case 852:
                    pattern = "^[23569]\\d{7}";
                    break;
                default:
                    pattern = "^\\d{5,15}";
            }

            return pattern;
        }
    }

    @Override
    public boolean matches(int countryCode, String phoneNumber) {
        // String.matches requires the whole string to match, so 86 with "13812345678" passes, but
        // the same number with one extra digit fails.
        return phoneNumber.matches(patternProvider.getPattern(countryCode));
    }
}
