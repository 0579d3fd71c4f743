/*
 * Holds a verification token and a nested UserIdentity made of a country code and an identifier.
 * Both classes are Serializable and fix their own serialVersionUID.
 */
package com.m800.verification.internal.service.response;

import java.io.Serializable;

public class DeviceCodeValidationStatusResponse implements Serializable
{
    private static final long serialVersionUID = 6643566251523156445L;

    public UserIdentity identity;
    public String verificationToken;

    public static class UserIdentity implements Serializable
    {
        private static final long serialVersionUID = 4632149421209014336L;

        public String countryCode;
        public String identifier;
    }
}
