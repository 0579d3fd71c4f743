/*
 * Gson fills the public fields from the JSON keys "result" and "failureReason". A missing key
 * leaves the field at false or null.
 */
package com.m800.phoneverification.impl.responseblock;

import com.google.gson.annotations.SerializedName;

public class CoreResultResponse {
    @SerializedName("result")
    public boolean result;

    @SerializedName("failureReason")
    public String failureReason;

    public CoreResultResponse() {
        super();
    }

    public boolean getResult() {
        return result;
    }

    public String getFailureReason() {
        return failureReason;
    }
}
