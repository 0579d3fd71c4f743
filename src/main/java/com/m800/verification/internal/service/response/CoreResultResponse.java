/*
 * Result of checkCoreResult, mapped by Gson from same-named keys. When a key is absent, result
 * stays false and each string field, failureReason and additionalVerificationMethodRequired
 * included, stays null.
 */
package com.m800.verification.internal.service.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CoreResultResponse implements Serializable
{
    private static final long serialVersionUID = 6580601536193328205L;

    @SerializedName("result")
    public boolean result;

    @SerializedName("requestId")
    public String requestId;

    @SerializedName("method")
    public String method;

    @SerializedName("failureReason")
    public String failureReason;

    @SerializedName("additionalVerificationMethodRequired")
    public String additionalVerificationMethodRequired;
}
