/*
 * Contract for checking a phone number against a numeric country calling code.
 */
package com.m800.verification.internal.util.phone;

public interface PhoneNumberMatcher {
    boolean matches(int countryCode, String phoneNumber);
}
