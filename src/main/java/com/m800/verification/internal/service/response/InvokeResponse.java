/*
 * Result of invokeVerification, which Gson maps from same-named JSON keys. A missing codeLength
 * reads as 0, and a missing requestInProcess or result reads as false, so these cannot be told
 * apart from explicit values.
 */
package com.m800.verification.internal.service.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InvokeResponse implements Serializable
{
    private static final long serialVersionUID = -4715138794188029883L;

    @SerializedName("countryCode")
    public String countryCode;

    @SerializedName("phoneNumber")
    public String phoneNumber;

    @SerializedName("codeLength")
    public int codeLength;

    @SerializedName("requestId")
    public String requestId;

    @SerializedName("requestInProcess")
    public boolean requestInProcess;

    @SerializedName("result")
    public boolean result;

    @SerializedName("failureReason")
    public String failureReason;
}
