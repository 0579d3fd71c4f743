/*
 * Implements PhoneController on Android. The capability and operator queries fetch
 * TelephonyManager from the context on each call. dialNumber starts an ACTION_CALL activity and
 * marks the call as placed here. setPhoneStateListening posts to the main thread, where a
 * PhoneStateListener is registered or removed, and that listener turns system call states into
 * PhoneState values for every added PhoneStateListener2. Where a SecurityException is caught, it
 * is logged and answered with a fallback value or, in endCall, only a warning.
 */
package com.m800.verification.internal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.m800.verification.internal.util.AbstractLogger;
import com.m800.verification.internal.util.DeviceIdProvider;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The device's telephony for the call-based verifications. Call state changes are reported as
 * DIALED when a call this app placed goes off hook, INCOMING with the caller's number when a call
 * rings, and END when the line is idle again after either. Listening is set up on the main thread,
 * since the verification itself runs on a worker thread.
 */
class M800TelephonyManager implements PhoneVerification.PhoneController {

    private static final String TAG = "M800TelephonyManager";

    private final Context context;
    private final AbstractLogger logger;
    private final DeviceIdProvider deviceIdProvider;
    /**
     * Listener registration is posted to the main looper, so the PhoneStateListener is created and
     * called back there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so notifyState can iterate on the main thread while addStateListener runs on
     * another thread; the same listener added twice is kept once.
     */
    private final Set<PhoneVerification.PhoneStateListener2> listeners = new CopyOnWriteArraySet<>();

    private PhoneStateListener callStateListener;
    /**
     * Set by dialNumber and consumed by the first off-hook report, which it turns into DIALED. It
     * is volatile because it is written on the dialing thread and read on the main thread.
     */
    private volatile boolean dialing;
    /**
     * Set on ringing or off hook and cleared on idle, so an idle report becomes END only after a
     * call was seen. It is also the fallback for isCallActive.
     */
    private volatile boolean inCall;

    M800TelephonyManager(Context context, AbstractLogger logger, DeviceIdProvider deviceIdProvider) {
        this.context = context;
        this.logger = logger;
        this.deviceIdProvider = deviceIdProvider;
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private boolean hasPermission(String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public PhoneVerification.OperatorInfo getOperatorInfo() {
        TelephonyManager telephonyManager = getTelephonyManager();
        String subscriberId = null;
        try {
            // Without the needed permission this throws SecurityException; the subscriber id then
            // stays null while the operator codes are still read.
            subscriberId = telephonyManager.getSubscriberId();
        } catch (SecurityException e) {
            logger.warn(TAG, "no subscriber id: " + e.getMessage());
        }
        return new PhoneVerification.OperatorInfo(telephonyManager.getSimOperator(),
                telephonyManager.getNetworkOperator(), subscriberId);
    }

    @Override
    public String getDeviceId() {
        return deviceIdProvider.getDeviceId();
    }

    @Override
    public boolean hasAnySimReady() {
        return getTelephonyManager().getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    @Override
    public boolean hasNetworkOperator() {
        return !TextUtils.isEmpty(getTelephonyManager().getNetworkOperator());
    }

    @Override
    public boolean hasMultipleActiveSims() {
        // SubscriptionManager needs API 22, so older devices always report a single SIM.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return false;
        }
        try {
            SubscriptionManager subscriptionManager = (SubscriptionManager)
                    context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            // Two or more active subscriptions give true. One, none, a missing service or a
            // permission denial gives false.
            return subscriptionManager != null && subscriptionManager.getActiveSubscriptionInfoCount() > 1;
        } catch (SecurityException e) {
            logger.warn(TAG, "cannot read subscriptions: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean isNetworkRoaming() {
        return getTelephonyManager().isNetworkRoaming();
    }

    @Override
    public boolean canHandleCall() {
        // The tel:0 intent is never started; it only asks whether some activity handles
        // ACTION_CALL, and a device without a phone radio fails before that check.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0"));
        return getTelephonyManager().getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
                && intent.resolveActivity(context.getPackageManager()) != null;
    }

    @Override
    public boolean isCallActive() {
        try {
            // Ringing and off hook both count as active. If the state can't be read, inCall is
            // used, which reflects calls only while the listener is registered.
            return getTelephonyManager().getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException e) {
            logger.warn(TAG, "cannot read call state: " + e.getMessage());
            return inCall;
        }
    }

    @Override
    public void dialNumber(String number) {
        // Set before startActivity, so the flag is in place by the time the main-thread listener
        // sees the call go off hook. It is reset when the start fails, so a later unrelated off
        // hook is not reported as DIALED.
        dialing = true;
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            dialing = false;
            logger.errorWithException(TAG, "cannot dial", e);
        }
    }

    @Override
    public void endCall() {
        // TelecomManager.endCall exists from API 28. Below that, or when it returns false or is
        // denied, the call keeps running and only a warning is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            try {
                if (telecomManager != null && telecomManager.endCall()) {
                    return;
                }
            } catch (SecurityException e) {
                logger.warn(TAG, "cannot end call: " + e.getMessage());
            }
        }
        logger.warn(TAG, "call not ended");
    }

    @Override
    public boolean canWriteCallLog() {
        return hasPermission(Manifest.permission.WRITE_CALL_LOG);
    }

    @Override
    public void clearCallLog(String number) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        try {
            // The selection matches the NUMBER column by exact string equality, so an entry stored
            // with other formatting of the same number is not removed.
            int deleted = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
                    CallLog.Calls.NUMBER + "=?", new String[]{number});
            logger.debug(TAG, "call log entries removed: " + deleted);
        } catch (RuntimeException e) {
            logger.errorWithException(TAG, "cannot clear call log", e);
        }
    }

    @Override
    public void setPhoneStateListening(final boolean listening) {
        // Runs later on the main thread, in posting order. Stopping also empties the listener set
        // when that task runs, so listeners for a following verification are kept only if added
        // after it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TelephonyManager telephonyManager = getTelephonyManager();
                // Repeated start or stop requests find the state already set and do nothing.
                if (listening && callStateListener == null) {
                    callStateListener = new CallStateListener();
                    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                } else if (!listening && callStateListener != null) {
                    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
                    callStateListener = null;
                    listeners.clear();
                }
            }
        });
    }

    @Override
    public void addStateListener(PhoneVerification.PhoneStateListener2 listener) {
        listeners.add(listener);
    }

    private void notifyState(PhoneVerification.PhoneState state, String number) {
        logger.debug(TAG, "phone state " + state);
        for (PhoneVerification.PhoneStateListener2 listener : listeners) {
            listener.onPhoneStateChanged(state, number);
        }
    }

    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // An outgoing verification call gives DIALED on off hook and END on idle. An incoming
            // one gives INCOMING on ringing, nothing on the answer's off hook, and END on idle.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    inCall = true;
                    notifyState(PhoneVerification.PhoneState.INCOMING, incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    inCall = true;
                    if (dialing) {
                        dialing = false;
                        notifyState(PhoneVerification.PhoneState.DIALED, incomingNumber);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                // Any unknown state code is handled like idle: END after a call, otherwise IDLE.
                default:
                    if (inCall) {
                        inCall = false;
                        notifyState(PhoneVerification.PhoneState.END, incomingNumber);
                    } else {
                        notifyState(PhoneVerification.PhoneState.IDLE, incomingNumber);
                    }
                    break;
            }
        }
    }
}
