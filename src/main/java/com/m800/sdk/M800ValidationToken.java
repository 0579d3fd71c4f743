package com.m800.sdk;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Object containing data for server side validation.
 */
public class M800ValidationToken implements Serializable {

    /***
     * Source of the validation token.
     */
    public enum ValidationSource {
        /**
         * Token from M800 Verification SDK.
         */
        M800VerificationSDK,
        /**
         * Token from custom source.
         */
        Custom
    }

    /**
     * Creates an instance of M800ValidationToken.
     *
     * @param requestId The request id, required for {@link ValidationSource#M800VerificationSDK}.
     * @param token The token, required for {@link ValidationSource#Custom}.
     * @param source The source of the validation token.
     */
    public M800ValidationToken(String requestId, String token, ValidationSource source) {
        // Each source needs a different field: Custom needs a non-empty token and
        // M800VerificationSDK needs a non-empty request id. Null and "" both count as empty, and
        // the other field may be either.
        if (TextUtils.isEmpty(token) && source==ValidationSource.Custom)
            throw new IllegalArgumentException("Empty token!");

        // A null source passes both checks, so the object is then built from whatever values were
        // given.
        if (TextUtils.isEmpty(requestId) && source==ValidationSource.M800VerificationSDK)
            throw new IllegalArgumentException("Empty token!");

        this.requestId = requestId;
        this.token = token;
        this.source = source;
    }

    private final String token;
    private String requestId;
    private final ValidationSource source;

    /**
     * Returns token for server side validation
     *
     * @return token for server side validation
     */
    public String getToken() {
        return this.token;
    }

    /**
     * Returns the source of the token.
     *
     * @return source of the token
     */
    public ValidationSource getSource() {
        return this.source;
    }

    /**
     * Returns request id for server side validation
     *
     * @return request id for server side validation
     */
    public String getRequestId() { return requestId; }

}
