/*
 * Shared result of notifyTimed, notifyRetry and notifyStatus: a single message string that Gson
 * reads from the message key.
 */
package com.m800.verification.internal.service.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NotifyResponse implements Serializable
{
    private static final long serialVersionUID = 9047577238361053810L;

    @SerializedName("message")
    public String message;
}
