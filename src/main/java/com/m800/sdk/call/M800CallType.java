/*
 * Parses a call type name without regard to case. Text matching neither constant yields null, and
 * a null argument throws NullPointerException.
 */
package com.m800.sdk.call;

public enum M800CallType {
    ONNET,
    OFFNET;

    public static M800CallType parse(String value) {
        M800CallType result = null;
        if (value.toUpperCase().equals(ONNET.name())) {
            result = ONNET;
        } else if (value.toUpperCase().equals(OFFNET.name())) {
            result = OFFNET;
        }
        return result;
    }
}
