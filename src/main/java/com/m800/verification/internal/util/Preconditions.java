/*
 * Static guards that return their argument unchanged or throw: NullPointerException for a null
 * object, IllegalArgumentException for a null string.
 */
package com.m800.verification.internal.util;

public class Preconditions {

    public static <T> T requireNonNull(T obj) {
        if (obj == null)
            throw new NullPointerException();
        return obj;
    }

    public static String requireNonEmpty(String str) {
        if (str == null)
            throw new IllegalArgumentException("String must not be empty");
        return str;
    }

}
