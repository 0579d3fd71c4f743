package com.m800.phoneverification.api;

/**
 * Verification methods: a call from the server (MT), a call to the server (MO), or a code sent by
 * SMS or read out by IVR.
 */
public enum M800FlowMode {
    MT,
    MO,
    SMS,
    IVR
}
