/*
 * Gson maps the JSON keys "requestInProcess" and "failureReason" onto public fields, read through
 * getters. Absent keys leave false and null.
 */
package com.m800.phoneverification.impl.responseblock;

import com.google.gson.annotations.SerializedName;

public class InvokeResponse {

    @SerializedName("requestInProcess")
    public boolean requestInProcess;

    @SerializedName("failureReason")
    public String failureReason;

    public InvokeResponse() {
        super();
    }

    public String getFailureReason() {
        return this.failureReason;
    }

    public boolean getRequestInProcess() {
        return this.requestInProcess;
    }

}
