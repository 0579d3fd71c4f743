package com.m800.sdk;

import java.io.Serializable;

/**
 * Object containing user identity information.
 */
public class M800UserIdentity implements Serializable {

    /***
     * Type of user identity
     */
    public enum Type {
        PhoneNumber,
        SourceNetwork
    }

    /**
     * No argument is checked, so identifier, country code or type may each be null.
     */
    public M800UserIdentity(String identifier_, String country_, Type type_) {
        identifier = identifier_;
        countryCode = country_;
        type = type_;
    }

    /**
     * Identifier, country code and type are fixed at construction. Only the display name can
     * change later, and it is serialized along with them.
     */
    private final String identifier;
    private final String countryCode;
    private final Type type;
    private String displayName;

    /**
     * Returns user identifier
     * @return user identifier
     */
    public String getIdentifier() {
        return this.identifier;
    }

    /**
     * Returns user country code.
     * @return country code
     */
    public String getCountryCode() {
        return this.countryCode;
    }

    /**
     * Returns type of the current user identity.
     * @return type of the user identity
     */
    public Type getType() {
        return this.type;
    }

    /**
     * Sets the user display name.
     *
     * @param displayName String
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns user display name.
     * @return user display name
     */
    public String getDisplayName() {
        return displayName;
    }

}
