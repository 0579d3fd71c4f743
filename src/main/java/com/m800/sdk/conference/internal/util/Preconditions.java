/*
 * Returns its argument unchanged, or throws a message-less NullPointerException when it is null.
 */
package com.m800.sdk.conference.internal.util;

public class Preconditions {
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
