package com.m800.sdk;

/**
 * Error object which describes what happens when invoking SDK API.
 */
public class M800Error {

    /**
     * Domains of M800Error.
     */
    public enum M800ErrorDomain {
        XMPP,
        MUMS,
        Connect,
        Engine,
        SDK,
        Client,
        System,
        Network,
        Unknown
    }

    /**
     * Error codes of M800Error.
     */
    public enum M800ErrorCode {
        None, Cancel, Timeout, Busy, Duplicate, Redundant, IllegalArgument, IllegalState,
        NotAuthorized, Unknown;
    }

    private final int mCode;

    private final String detailMessage;

    private final String mDomain;

    /**
     * Construct an instance of M800Error with M800ErrorCode in the SDK domain.
     * @param code M800ErrorCode
     * @param msg detailed message
     */
    public M800Error(final M800ErrorCode code, final String msg) {
        // The code is the enum ordinal: None 0, Cancel 1, Timeout 2, up to Unknown 9. Reordering
        // M800ErrorCode changes the codes clients see.
        this(code.ordinal(), msg);
    }

    /**
     * Construct an instance of M800Error with error code in the SDK domain.
     * @param code error code
     * @param msg detailed message
     */
    public M800Error(final int code, final String msg) {
        // The domain is stored as the string "SDK", the enum name.
        this(code, M800ErrorDomain.SDK.name(), msg);
    }

    /**
     * Construct an instance of M800Error with external domain, code and details msg.
     * @param code error code
     * @param domain error domain
     * @param msg error message
     */
    public M800Error(final int code, final String domain, final String msg) {
        this.detailMessage = msg;
        this.mCode = code;
        // The domain is kept as a raw string and never checked. getDomain returns it unchanged,
        // while getErrorDomain maps unknown names to SDK.
        this.mDomain = domain;
    }

    /**
     * For integration purposes. A way for the client determine the actual error which occurs.
     *
     * @return error code according the Domain
     */
    public int getCode() {
        return mCode;
    }

    /**
     * @return Client should check the Domain, then interpret the Code accordingly to determine
     * the root cause for the error.
     */
    public String getDomain() {
        return mDomain;
    }

    /**
     * A tiny message that provide additional information
     * regarding the current error or exception.
     *
     * @return message as detail
     */
    public String getMessage() {
        return detailMessage;
    }

    /**
     * Return the error domain of current error.
     *
     * @return the corresponding error domain
     */
    public M800ErrorDomain getErrorDomain() {
        M800ErrorDomain errorDomain;
        try {
            // valueOf is case-sensitive and throws for a null domain as well as for unknown names.
            // Both cases land in the catch.
            errorDomain = M800ErrorDomain.valueOf(mDomain);
        } catch (Exception exception) {
            // Unknown domain names fall back to SDK.
            errorDomain = M800ErrorDomain.SDK;
        }
        return errorDomain;
    }

    @Override
    public String toString() {
        // For example, new M800Error(M800ErrorCode.Timeout, "late") prints "(SDK:2) late". A null
        // message prints as "null".
        return "(" + mDomain + ":" + mCode + ") " + detailMessage;
    }
}
