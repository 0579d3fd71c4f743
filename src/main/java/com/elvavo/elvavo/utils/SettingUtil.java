/*
 * Static accessors for user settings and for verification rate limits. Call and chat notification
 * choices live in the com.elvavo.setting.notification shared preferences, while notification types
 * and search exclusions come from ClientPreferences, with BOTH used when no type is stored.
 * ElvavoMe availability combines the CPU check, the remote config flag and a stored override.
 * Access-code failures and SMS, IVR and mobile-terminated verification requests each keep a count
 * plus a window start time in PropertiesStore; reading a count resets it once
 * ConfigUtils.getVerifyTimeLimit() has passed since the window start, and recording an event
 * starts a new window when the count is 0.
 */
package com.elvavo.elvavo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.elvavo.Log;
import com.elvavo.connect.impl.ClientPreference;
import com.elvavo.connect.impl.ClientPreferences;
import com.elvavo.elvavo.main.ApplicationClass;

public class SettingUtil {
    /**
     * Evaluated once when the class is first loaded, so ApplicationClass.getInstance() must
     * already return the application at that point.
     */
    public static final String packageName = ApplicationClass.getInstance().getPackageName();

    public static int getCallNotification(Context context) {
        // Returns 0 when no choice was saved.
        int selected = context.getSharedPreferences("com.elvavo.setting.notification", Context.MODE_PRIVATE).
                getInt("com.elvavo.setting.call.notification", 0);
        return selected;
    }

    public static void setCallNotification(Context context, int i) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences("com.elvavo.setting.notification", Context.MODE_PRIVATE).
                edit().putInt("com.elvavo.setting.call.notification", i).apply();
    }

    public static int getChatNotification(Context context) {
        int selected = context.getSharedPreferences("com.elvavo.setting.notification", Context.MODE_PRIVATE).
                getInt("com.elvavo.setting.chat.notification", 0);
        return selected;
    }

    public static void setChatNotification(Context context, int i) {
        context.getSharedPreferences("com.elvavo.setting.notification", Context.MODE_PRIVATE).
                edit().putInt("com.elvavo.setting.chat.notification", i).apply();
    }

    public static int getCallNotificationType() {
        // An unknown or missing stored string gives BOTH; the ordinal is returned, so callers rely
        // on the declaration order of NotificationType.
        ClientPreference.Notification.NotificationType notificationType = ClientPreference.Notification.NotificationType
                .fromString(ClientPreferences.joinerNotification.getStore().getString());

        if (notificationType == null) {
            notificationType = ClientPreference.Notification.NotificationType.BOTH;
        }

        return notificationType.ordinal();
    }

    public static int getChatNotificationType() {
        ClientPreference.Notification.NotificationType notificationType = ClientPreference.Notification.NotificationType
                .fromString(ClientPreferences.promotionalNotification.getStore().getString());

        if (notificationType == null) {
            notificationType = ClientPreference.Notification.NotificationType.BOTH;
        }

        return notificationType.ordinal();
    }

    public static boolean isContactsSearchEnabled() {
        // Enabled when excludeSearchContacts.isExcluded() is false.
        return !ClientPreferences.excludeSearchContacts.isExcluded();
    }

    /**
     * True unless both PIN search and phone search are excluded.
     */
    public static boolean isAnyNotificationDisabled() {
        boolean isDisabledPin = ClientPreferences.excludeSearchPin.isExcluded();
        boolean isDisabledPhone = ClientPreferences.excludeSearchPhone.isExcluded();

        return !isDisabledPin || !isDisabledPhone;
    }

    public static boolean isLocationSearchEnabled() {
        return !ClientPreferences.excludeSearchLocation.isExcluded();
    }

    public static ClientPreference.Notification.NotificationType getNotificationType() {
        ClientPreference.Notification.NotificationType notificationType = ClientPreference.Notification.NotificationType
                .fromString(ClientPreferences.voicemailNotification.getStore().getString());

        if (notificationType == null) {
            notificationType = ClientPreference.Notification.NotificationType.BOTH;
        }

        return notificationType;
    }

    /**
     * @return 0: no support, 1: limit support, 2: support
     */
    public static int getElvavoMeSupportLevel()
    {
        Log.i("Build.CPU_ABI :" + Build.CPU_ABI);
        Log.i("Build.CPU_ABI2 :" + Build.CPU_ABI2);

        // An armeabi CPU gives 0 whatever the config says; level 1 is never returned here and can
        // only come from a value stored under c.m.m.maaiime.vm.
        if (DeviceInfoUtil.isArmeabiCpu()) {
            Log.i("CPU is ARM v6 default disable ElvavoMe");
            return 0;
        }

        if (ConfigUtils.isMaaiimeEnabled()) {
            return 2;
        } else {
            Log.i("Disabled ElvavoMe");
            return 0;
        }
    }

    public static boolean isElvavoMeEnabled() {
        if (!ConfigUtils.isMaaiimeEnabled())
        {
            Log.i("ElvavoMe disabled.");
            return false;
        }

        // A stored level overrides the computed one; the computed default is still worked out, and
        // logged, on every call.
        switch (PrefStore.getInt("c.m.m.maaiime.vm", SettingUtil.getElvavoMeSupportLevel()))
        {
            case 0:
            {
                return false;
            }
            case 1:
            {
                ConnectivityManager connectivityManager = (ConnectivityManager) ApplicationClass.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                // Level 1 allows ElvavoMe only on Wi-Fi when a network is active, and allows it
                // when no network is active at all.
                if (activeNetInfo != null) {
                    return activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
                }
                return true;
            }
            case 2:
            default:
            {
                return true;
            }
        }
    }

    public static void recordAccessCodeFailure() {
        // Reading the count first resets an expired window; a count of 0 means a new window, so
        // its start is set to now before the count is stored as 1.
        int count = getAccessCodeFailureCount();

        if (count == 0) {
            PropertiesStore.putLong("com.elvavo.verify.failedCount.accesscodeTime", System.currentTimeMillis());
        }

        count++;

        PropertiesStore.putInt("com.elvavo.verify.failedCount.accesscode", count);
    }

    public static void recordSmsRequest() {
        int count = getSmsRequestCount();

        if (count == 0) {
            PropertiesStore.putLong("com.elvavo.verify.requestCount.smsTime", System.currentTimeMillis());
        }

        count++;

        PropertiesStore.putInt("com.elvavo.verify.requestCount.sms", count);
    }

    public static void recordIvrRequest() {
        int count = getIvrRequestCount();

        if (count == 0) {
            PropertiesStore.putLong("com.elvavo.verify.requestCount.ivrTime", System.currentTimeMillis());
        }

        count++;

        PropertiesStore.putInt("com.elvavo.verify.requestCount.ivr", count);
    }

    public static int getAccessCodeFailureCount() {
        int count;
        long elapsedTime = System.currentTimeMillis();
        // A missing start time defaults to now, giving an elapsed time of 0 and the stored count.
        // Once the limit has passed, e.g. a limit of 3600000 ms read 3600001 ms after the start,
        // the count and start are reset as a side effect.
        long failTime = PropertiesStore.getLong("com.elvavo.verify.failedCount.accesscodeTime", elapsedTime);

        if (elapsedTime - failTime < ConfigUtils.getVerifyTimeLimit()) {
            count = PropertiesStore.getInt("com.elvavo.verify.failedCount.accesscode", 0);
        } else {
            resetAccessCodeCount();
            count = 0;
        }

        // A negative stored count is treated as 0.
        if (count <= 0) {
            count = 0;
        }

        return count;
    }

    public static int getSmsRequestCount() {
        int count;
        long elapsedTime = System.currentTimeMillis();
        // Same window check as getAccessCodeFailureCount, applied to the SMS count.
        long failTime = PropertiesStore.getLong("com.elvavo.verify.requestCount.smsTime", elapsedTime);

        if (elapsedTime - failTime < ConfigUtils.getVerifyTimeLimit()) {
            count = PropertiesStore.getInt("com.elvavo.verify.requestCount.sms", 0);
        } else {
            resetSmsCount();
            count = 0;
        }

        if (count <= 0) {
            count = 0;
        }

        return count;
    }

    public static int getIvrRequestCount() {
        int count;
        long elapsedTime = System.currentTimeMillis();
        // Same window check, applied to the IVR count.
        long failTime = PropertiesStore.getLong("com.elvavo.verify.requestCount.ivrTime", elapsedTime);

        if (elapsedTime - failTime < ConfigUtils.getVerifyTimeLimit()) {
            count = PropertiesStore.getInt("com.elvavo.verify.requestCount.ivr", 0);
        } else {
            resetIvrCount();
            count = 0;
        }

        if (count <= 0) {
            count = 0;
        }

        return count;
    }

    public static int getRemainingAccessCodeAttempts() {
        // Clamped at 0, e.g. a limit of 5 with 7 failures gives 0.
        int remaining = ConfigUtils.getAccessCodeVerifyLimit() - getAccessCodeFailureCount();
        return (remaining > 0) ? remaining : 0;
    }

    public static boolean isAccessCodeLimitReached() {
        // Reaching the limit exactly counts as reached; the read may also reset an expired window.
        return getAccessCodeFailureCount() >= ConfigUtils.getAccessCodeVerifyLimit();
    }

    public static boolean isSmsLimitReached() {
        return getSmsRequestCount() >= ConfigUtils.getSmsVerifyLimit();
    }

    public static boolean isIvrLimitReached() {
        return getIvrRequestCount() >= ConfigUtils.getIvrVerifyLimit();
    }

    public static void resetAccessCodeCount() {
        // Both keys are written by separate put calls, each rewriting the properties file.
        PropertiesStore.putInt("com.elvavo.verify.failedCount.accesscode", 0);
        PropertiesStore.putLong("com.elvavo.verify.failedCount.accesscodeTime", System.currentTimeMillis());
    }

    public static void resetSmsCount() {
        PropertiesStore.putInt("com.elvavo.verify.requestCount.sms", 0);
        PropertiesStore.putLong("com.elvavo.verify.requestCount.smsTime", System.currentTimeMillis());
    }

    public static void resetIvrCount() {
        PropertiesStore.putInt("com.elvavo.verify.requestCount.ivr", 0);
        PropertiesStore.putLong("com.elvavo.verify.requestCount.ivrTime", System.currentTimeMillis());
    }

    /**
     * SMS requests left in the current window, clamped at 0.
     */
    public static int getSmsVerifyRemainingCount() {
        return Math.max(0, ConfigUtils.getSmsVerifyLimit() - getSmsRequestCount());
    }

    public static int getIvrVerifyRemainingCount() {
        return Math.max(0, ConfigUtils.getIvrVerifyLimit() - getIvrRequestCount());
    }

    /**
     * Mobile-terminated (in-call) verification requests are counted like SMS and IVR requests,
     * in the same time window.
     */
    public static void recordRequestMtVerifyAction() {
        int count = getMtRequestCount();

        if (count == 0) {
            // Uses its own count and start-time keys; only the length of the window is shared with
            // the other counters.
            PropertiesStore.putLong("com.elvavo.verify.requestCount.mtTime", System.currentTimeMillis());
        }

        count++;

        PropertiesStore.putInt("com.elvavo.verify.requestCount.mt", count);
    }

    private static int getMtRequestCount() {
        int count;
        long elapsedTime = System.currentTimeMillis();
        // Same window check as the other counters, with the mt keys; Math.max clamps a negative
        // count to 0.
        long requestTime = PropertiesStore.getLong("com.elvavo.verify.requestCount.mtTime", elapsedTime);

        if (elapsedTime - requestTime < ConfigUtils.getVerifyTimeLimit()) {
            count = PropertiesStore.getInt("com.elvavo.verify.requestCount.mt", 0);
        } else {
            resetMtVerifyReachCounter();
            count = 0;
        }

        return Math.max(count, 0);
    }

    public static int getMtVerifyRemainingCount() {
        return Math.max(0, ConfigUtils.getMtVerifyLimit() - getMtRequestCount());
    }

    public static boolean isReachMtVerifyLimit() {
        return getMtRequestCount() >= ConfigUtils.getMtVerifyLimit();
    }

    public static void resetMtVerifyReachCounter() {
        PropertiesStore.putInt("com.elvavo.verify.requestCount.mt", 0);
        PropertiesStore.putLong("com.elvavo.verify.requestCount.mtTime", System.currentTimeMillis());
    }

    public static boolean canRetryVerification() {
        // Access-code attempts must remain, plus at least one of SMS or IVR enabled and under its
        // limit; e.g. SMS disabled and IVR at its limit gives false.
        boolean isAccessCodeAvailable = !isAccessCodeLimitReached();
        boolean isSmsAvailable = ConfigUtils.isSmsVerificationEnabled() && !isSmsLimitReached();
        boolean isIvrAvailable = ConfigUtils.isIvrVerificationEnabled() && !isIvrLimitReached();

        return isAccessCodeAvailable && (isSmsAvailable || isIvrAvailable);
    }

    public static boolean canVerifyBySms() {
        boolean isAccessCodeAvailable = !isAccessCodeLimitReached();
        boolean isSmsAvailable = ConfigUtils.isSmsVerificationEnabled() && !isSmsLimitReached();

        return isAccessCodeAvailable && isSmsAvailable;
    }

    public static boolean canVerifyByIvr() {
        boolean isAccessCodeAvailable = !isAccessCodeLimitReached();
        boolean isIvrAvailable = ConfigUtils.isIvrVerificationEnabled() && !isIvrLimitReached();

        return isAccessCodeAvailable && isIvrAvailable;
    }
}
