/*
 * Stand-in for the Aviary photo editor SDK (com.aviary.android.feather.sdk), which no registry
 * here serves.
 * Platform level checks.
 */
package com.aviary.android.feather.sdk.internal.utils;

import android.os.Build;

public class ApiHelper {
    public static final boolean AT_LEAST_16 = Build.VERSION.SDK_INT >= 16;
}
