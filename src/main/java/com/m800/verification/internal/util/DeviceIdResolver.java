/*
 * Produces a device identifier by trying four sources in a fixed order (Android ID, build serial,
 * IMEI and SIM serial) and returning the first whose trimmed value is longer than one character.
 * The position in that order is kept in sourceIndex across calls, so once a source has failed,
 * later calls on the same instance start from the next one rather than retrying it. The telephony
 * sources are consulted only when READ_PHONE_STATE is granted.
 */
package com.m800.verification.internal.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DeviceIdResolver implements DeviceIdProvider {

    private static final String TAG = "c";
    /**
     * Index of the next source to try; getDeviceId only ever moves it forward.
     */
    private int sourceIndex = 0;
    private Context context;
    private AbstractLogger logger;

    public DeviceIdResolver(Context ctx, AbstractLogger logger) {
        if (sourceIndex >= 4)
            sourceIndex = 0;
        this.logger = logger;
        this.context = ctx;
    }

    private String getAndroidId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Each source helper maps null or empty to an empty string, so getDeviceId can trim the
        // result without a null check.
        return TextUtils.isEmpty(deviceId) ? "" : deviceId;
    }

    private String getSerialNumber() {
        return !TextUtils.isEmpty(Build.SERIAL) ? Build.SERIAL : "";
    }

    private String getImei(Context context) {
        // Without READ_PHONE_STATE the lookup is skipped and the empty string returned, which
        // makes getDeviceId move on to the next source.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {

            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                String imei = telephonyManager.getDeviceId();
                if (!TextUtils.isEmpty(imei)) {
                    return imei;
                }
            }

        }
        return "";
    }

    private String getSimSerialNumber(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {

            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                String simSerialNumber = telephonyManager.getSimSerialNumber();
                if (!TextUtils.isEmpty(simSerialNumber)) {
                    return simSerialNumber;
                }
            }

        }
        return "";
    }

    @Override
    public String getDeviceId() {

        String deviceId = null;
        // Try each ID source in turn until one yields a usable value.
        while (sourceIndex < 4) {
            switch (sourceIndex) {
                case 0:
                    deviceId = getAndroidId(context);
                    break;
                case 1:
                    deviceId = getSerialNumber();
                    break;
                case 2:
                    deviceId = getImei(context);
                    break;
                case 3:
                    deviceId = getSimSerialNumber(context);
                    break;
                default:
                    logger.error(TAG, "Not defined way to get device ID! : " + sourceIndex);
                    break;
            }
            deviceId = deviceId.trim();
            // A value of one character or less counts as unusable; for example an empty Android ID
            // gives length 0, so the index advances to 1 and the serial is tried next.
            if (deviceId.length() > 1) {
                break;
            }
            sourceIndex += 1;
            logger.debug(TAG, "Retry to look for correct device ID : " + sourceIndex);
        }
        // When the loop ends because all remaining sources failed, this is the empty string from
        // the SIM serial lookup.
        return deviceId;
    }


}
