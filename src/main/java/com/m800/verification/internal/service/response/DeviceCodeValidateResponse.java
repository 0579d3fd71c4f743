/*
 * Serializable holder for a single success flag, which stays false until something sets it.
 */
package com.m800.verification.internal.service.response;

import java.io.Serializable;

public class DeviceCodeValidateResponse implements Serializable
{
    private static final long serialVersionUID = 8938749831094529482L;

    public boolean success;
}
