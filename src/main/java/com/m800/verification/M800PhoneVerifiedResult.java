/*
 * Records which verification method succeeded, the request id and when it was verified; the values
 * are set once in the constructor and only read afterwards.
 */
package com.m800.verification;

public class M800PhoneVerifiedResult {
    private M800VerificationType type;
    private String requestId;
    private long verifiedTime;

    public M800PhoneVerifiedResult(M800VerificationType type,
                                   String requestId,
                                   long verifiedTime) {
        this.type = type;
        this.requestId = requestId;
        this.verifiedTime = verifiedTime;
    }

    public String getRequestId() {
        return requestId;
    }

    public M800VerificationType getType() {
        return type;
    }

    public long getVerifiedTime() {
        return verifiedTime;
    }
}
