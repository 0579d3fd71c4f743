/*
 * Static argument checks that throw at once and return the argument, so a caller can check a value
 * inline.
 */
package com.m800.sdk.call.internal.util;

import java.util.Collection;

public class Preconditions {

    /**
     * Throws a NullPointerException with no message.
     */
    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    /**
     * Rejects both null and "" with IllegalArgumentException, not NullPointerException. A string
     * of only whitespace passes.
     */
    public static String requireNonEmptyString(String obj) {
        if (obj == null ||
                obj.isEmpty()) {
            throw new IllegalArgumentException("String must not be empty");
        }
        return obj;
    }

    /**
     * A null collection and an empty one are both rejected with the same IllegalArgumentException.
     */
    public static <T extends Collection<?>> T requireNonEmptyCollection(T obj) {
        if (obj == null ||
                obj.isEmpty()) {
            throw new IllegalArgumentException("Collection must not be empty");
        }
        return obj;
    }
}
