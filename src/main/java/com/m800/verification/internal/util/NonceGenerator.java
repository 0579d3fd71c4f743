/*
 * Supplies VerificationTask tokens built from the current time in milliseconds followed by a
 * random number.
 */
package com.m800.verification.internal.util;

import com.m800.verification.internal.VerificationTask;

import java.security.SecureRandom;
import java.util.Date;

public class NonceGenerator implements VerificationTask.TokenSource {

    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public String getToken() {
        long time_milli_second = new Date().getTime();
        // The random part is 0 to 9999 and is not padded, so 5000 milliseconds with 42 give
        // "500042".
        String nonce = String.valueOf(time_milli_second) + RANDOM.nextInt(10000);
        return nonce;
    }
}
