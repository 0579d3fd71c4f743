package com.m800.phoneverification.api;

/**
 * Plain mutable holder. Every field keeps its default (null, 0 or false) until its setter is
 * called.
 */
public class M800VerificationRecord {

    /**
     * The verification mode about this verification result
     */
    private M800FlowMode flowMode;

    /**
     *  Start time of the request
     */
    private long startTime;

    /**
     * End time of the request
     */
    private long endTime;

    /**
     * Verification result
     */
    private boolean success;

    /**
     * Failure reason of the verification
     */
    private String failureReason;

    /**
     * Error of the verification, if any
     */
    private M800VerificationError error;

    /**
     * Request ID
     */
    private String requestID;

    /**
     * The setter name differs from the field name flowMode.
     */
    public void setM800FlowMode(M800FlowMode M800FlowMode) {
        this.flowMode = M800FlowMode;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * This is false both after a failure and when setSuccess was never called.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    /**
     * This is null when setError was never called.
     */
    public M800VerificationError getError() {
        return error;
    }

    public void setError(M800VerificationError error) {
        this.error = error;
    }

    public String getRequestId() {
        return requestID;
    }

    public void setRequestId(String requestID) {
        this.requestID = requestID;
    }
}
