/*
 * Gson maps the JSON keys "result" and "codeLength" onto public fields. Only result has a getter,
 * so callers read codeLength directly.
 */
package com.m800.phoneverification.impl.responseblock;

import com.google.gson.annotations.SerializedName;

public class TwoFactorMethodInvocationResponse {
    @SerializedName("result")
    public boolean result;

    @SerializedName("codeLength")
    public int codeLength;

    public TwoFactorMethodInvocationResponse() {
        super();
    }

    public boolean getResult() {
        return this.result;
    }
}
