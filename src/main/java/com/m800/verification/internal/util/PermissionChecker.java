/*
 * Answers VerificationTask permission queries by asking the Context whether the calling process or
 * this app holds the permission, logging each raw result at debug level.
 */
package com.m800.verification.internal.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.m800.verification.internal.VerificationTask;

public class PermissionChecker implements VerificationTask.PermissionChecker {

    private static final String TAG = "g";

    private AbstractLogger logger;
    private Context context;

    public PermissionChecker(Context context, AbstractLogger logger) {
        this.logger = logger;
        this.context = context;
    }

    @Override
    public boolean hasPermission(String permission) {

        boolean ret = false;

        int checkResult = context.checkCallingOrSelfPermission(permission);
        logger.debug(TAG, "checkPermissionGranted " + permission + " " + checkResult);
        // Any result other than PERMISSION_GRANTED, including denied, yields false.
        if (checkResult == PackageManager.PERMISSION_GRANTED) {
            ret = true;
        }
        return ret;
    }
}
