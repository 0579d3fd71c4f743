/*
 * Plain serializable holder for a QR code and a verification code, with no annotations on its
 * fields.
 */
package com.m800.verification.internal.service.response;

import java.io.Serializable;

public class DeviceCodeGenerateResponse implements Serializable
{
    private static final long serialVersionUID = 3041015667309430832L;

    public String qrCode;
    public String verificationCode;
}
