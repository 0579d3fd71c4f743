/*
 * Lists the verification methods, each carrying a mode string in its public mode field.
 */
package com.m800.verification;

public enum M800VerificationType {
    MO("MobileOriginated"),
    MT("MobileTerminated"),
    SMS("SMS"),
    IVR("IVR"),
    MULTI_DEVICE("MultiDevice");

    public final String mode;

    M800VerificationType(String mode) {
        this.mode = mode;
    }
}
