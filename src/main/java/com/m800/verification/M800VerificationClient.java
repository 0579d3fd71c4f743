/*
 * Hands out one shared verification manager, created lazily on first request, and owns the single
 * logger that both the manager and setLogLevel use.
 */
package com.m800.verification;

import android.content.Context;

import com.m800.verification.internal.VerificationManagerImpl;
import com.m800.verification.internal.util.AbstractLogger;
import com.m800.verification.internal.util.LogcatLogger;

public final class M800VerificationClient {

    private static volatile M800VerificationManager verificationManager;

    private static AbstractLogger logger = new LogcatLogger(LogLevels.ERROR);

    private M800VerificationClient() {
    }

    public static M800VerificationManager getVerificationManager(Context context) {
        // Double-checked locking on the volatile field creates the manager once; the context
        // passed on any later call is ignored.
        if (verificationManager == null) {
            synchronized (M800VerificationClient.class) {
                if (verificationManager == null) {
                    verificationManager = new VerificationManagerImpl(context, logger);
                }
            }
        }
        return verificationManager;
    }

    public static void setLogLevel(int logLevel) {
        logger.setLevel(logLevel);
    }
}
