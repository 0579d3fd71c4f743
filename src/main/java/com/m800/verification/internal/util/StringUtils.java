/*
 * Single helper that treats null and zero-length strings alike as empty.
 */
package com.m800.verification.internal.util;

public final class StringUtils {
    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }
}
