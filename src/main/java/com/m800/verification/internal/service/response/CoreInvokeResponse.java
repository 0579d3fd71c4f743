/*
 * Result of invokeCore. Gson fills requestId, serviceUrl and authorizationToken from the
 * same-named JSON keys, and later VerificationService requests carry those same values again.
 */
package com.m800.verification.internal.service.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CoreInvokeResponse implements Serializable
{
    private static final long serialVersionUID = 4867477950810546770L;

    @SerializedName("requestId")
    public String requestId;

    @SerializedName("serviceUrl")
    public String serviceUrl;

    @SerializedName("authorizationToken")
    public String authorizationToken;
}
