/*
 * Result of confirmTwoFactorMethod, which Gson maps by key. result is false both when the JSON
 * says false and when the key is absent.
 */
package com.m800.verification.internal.service.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TwoFactorMethodConfirmationResponse implements Serializable
{
    private static final long serialVersionUID = 1678363455992286015L;

    @SerializedName("requestId")
    public String requestId;

    @SerializedName("result")
    public boolean result;
}
