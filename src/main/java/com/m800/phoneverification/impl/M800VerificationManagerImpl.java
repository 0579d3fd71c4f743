/*
 * Runs MT phone verification for the earlier API. init only stores four keys. startMTVerification
 * checks the keys, fetches and configures the manager, and refuses a busy manager or a non-numeric
 * call code. It then registers a ProgressBridge, posts the bridge as a delayed task when a
 * positive timeout is set, and starts the verification. The bridge turns the manager's success or
 * error, or its own timeout, into one record and then detaches.
 */
package com.m800.phoneverification.impl;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.m800.phoneverification.api.M800FlowMode;
import com.m800.phoneverification.api.M800VerificationError;
import com.m800.phoneverification.api.M800VerificationManager;
import com.m800.phoneverification.api.M800VerificationProgressCallback;
import com.m800.phoneverification.api.M800VerificationRecord;
import com.m800.verification.M800CountryCode;
import com.m800.verification.M800VerificationClient;
import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationManagerCallback;
import com.m800.verification.M800VerificationType;

/**
 * The earlier verification API, carried out by the current verification manager. The keys given to
 * init configure that manager only when it has no configuration yet. One MT verification runs at a
 * time; it ends when the current manager reports its outcome or when the MT call timeout set here
 * passes, and its outcome is reported once, as a record, to the progress callback it was started
 * with.
 */
public class M800VerificationManagerImpl extends M800VerificationManager {

    /**
     * The timeout task runs on the main looper, and cancel removes it from this same handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * This stays null until the first startMTVerification, so abortRequest returns false before
     * then. The bridges use it to detach and to abort.
     */
    private com.m800.verification.M800VerificationManager manager;
    private String applicationKey;
    private String developerKey;
    private String appSecret;
    private String devSecret;
    /**
     * The default is 0. Zero or a negative value posts no timeout task, so the bridge ends only on
     * the manager's outcome or a newer start.
     */
    private long mtCallTimeout;
    /**
     * Holds the bridge of the latest start. A new start cancels it first, so a replaced bridge
     * never reports.
     */
    private ProgressBridge currentBridge;

    @Override
    public void init(String applicationKey, String developerKey, String appSecret, String devSecret, String language,
                     M800FlowMode[] flowModes) {
        // The keys take effect only at the next startMTVerification, and only if the manager has
        // no configuration at that point.
        this.applicationKey = applicationKey;
        this.developerKey = developerKey;
        this.appSecret = appSecret;
        this.devSecret = devSecret;
    }

    @Override
    public String getVersion(Context context) {
        return M800VerificationClient.getVerificationManager(context).getSDKVersion();
    }

    @Override
    public boolean isInitialized() {
        // All four keys must be non-empty. A null or empty key keeps this false, and
        // startMTVerification then returns NotInitialized.
        return !TextUtils.isEmpty(applicationKey) && !TextUtils.isEmpty(developerKey)
                && !TextUtils.isEmpty(appSecret) && !TextUtils.isEmpty(devSecret);
    }

    @Override
    public boolean abortRequest() {
        // True means only that an abort was requested, not that the verification has already
        // ended.
        if (manager == null || !manager.isPhoneVerificationInProgress()) {
            return false;
        }
        manager.abortPhoneVerification();
        return true;
    }

    @Override
    public void setMTCallTimeout(long milliseconds) {
        mtCallTimeout = milliseconds;
    }

    @Override
    public M800VerificationError startMTVerification(Application application, String countryCode, String callCode,
                                                     String phoneNumber,
                                                     M800VerificationProgressCallback progressCallback) {
        if (!isInitialized()) {
            return M800VerificationError.NotInitialized;
        }

        manager = M800VerificationClient.getVerificationManager(application);
        // Once the manager reports itself configured, keys passed to a later init are never
        // applied.
        if (!manager.isConfigured()) {
            manager.setConfiguration(new M800VerificationConfiguration.Builder()
                    .applicationKey(applicationKey)
                    .developerKey(developerKey)
                    .appSecret(appSecret)
                    .devSecret(devSecret)
                    .build());
        }
        // This is checked after configuration, so a busy manager still gets configured but no new
        // bridge is created.
        if (manager.isPhoneVerificationInProgress()) {
            return M800VerificationError.VerificationInProgress;
        }

        M800CountryCode code = new M800CountryCode();
        code.setCountryCode(countryCode);
        try {
            // For example, "852" gives 852 and "+852" also parses. Null, "" or "HK" throw and
            // return InvalidCountryCodeCallCode before any bridge exists.
            code.setCallCode(Integer.parseInt(callCode));
        } catch (NumberFormatException e) {
            return M800VerificationError.InvalidCountryCodeCallCode;
        }

        // This drops the earlier bridge's pending timeout and manager callback, so only the new
        // bridge can report.
        if (currentBridge != null) {
            currentBridge.cancel();
        }
        currentBridge = new ProgressBridge(progressCallback);
        manager.addCallback(currentBridge);
        // For example, a timeout of 30000 runs the bridge on the main thread 30 seconds later,
        // unless an outcome cancels it first.
        if (mtCallTimeout > 0) {
            handler.postDelayed(currentBridge, mtCallTimeout);
        }
        manager.startMtVerification(code, phoneNumber);
        // Null means the verification was started. Its outcome arrives later through the progress
        // callback.
        return null;
    }

    /**
     * Turns the outcome of the current manager's verification into the record of this API. Run as
     * a task, it ends the verification as timed out.
     */
    private class ProgressBridge extends M800VerificationManagerCallback implements Runnable {
        private final M800VerificationProgressCallback callback;
        /**
         * Taken when the bridge is built, just before the manager starts, and copied into every
         * record this bridge builds.
         */
        private final long startTime = System.currentTimeMillis();
        /**
         * Set by cancel, whether it is called from finish or from a newer start. Once it is set,
         * finish and run do nothing.
         */
        private boolean finished;

        ProgressBridge(M800VerificationProgressCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(M800VerificationType verificationType, String requestId) {
            M800VerificationRecord record = newRecord(verificationType);
            record.setSuccess(true);
            record.setRequestId(requestId);
            finish(record);
        }

        @Override
        public void onError(M800VerificationType verificationType, int errorCode, String errorMessage) {
            M800VerificationRecord record = newRecord(verificationType);
            record.setSuccess(false);
            record.setFailureReason(errorMessage);
            // toError turns the manager's numeric code into this API's error, and the manager's
            // message becomes the failure reason.
            record.setError(toError(errorCode));
            finish(record);
        }

        @Override
        public void run() {
            // An outcome already reported, or a newer start, makes the timeout a no-op.
            if (finished) {
                return;
            }
            M800VerificationRecord record = newRecord(M800VerificationType.MT);
            record.setSuccess(false);
            record.setFailureReason("MT call timeout");
            record.setError(M800VerificationError.MTCallTimeout);
            // Reported before the abort, so the abort's own error is not reported as well.
            finish(record);
            manager.abortPhoneVerification();
        }

        void cancel() {
            finished = true;
            handler.removeCallbacks(this);
            // Removing the timeout task and the manager callback goes together with the finished
            // flag, which blocks any outcome that still arrives.
            manager.removeCallback(this);
        }

        private M800VerificationRecord newRecord(M800VerificationType verificationType) {
            M800VerificationRecord record = new M800VerificationRecord();
            record.setM800FlowMode(toFlowMode(verificationType));
            record.setStartTime(startTime);
            record.setEndTime(System.currentTimeMillis());
            return record;
        }

        private void finish(M800VerificationRecord record) {
            if (finished) {
                return;
            }
            // The bridge is cancelled before the callback runs, so it is finished and detached
            // even if the callback throws or starts a new verification.
            cancel();
            if (callback != null) {
                callback.onVerificationFinished(record);
            }
        }
    }

    /**
     * MT and any type not listed map to MT. Only null maps to null.
     */
    private static M800FlowMode toFlowMode(M800VerificationType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case MO:
                return M800FlowMode.MO;
            case SMS:
                return M800FlowMode.SMS;
            case IVR:
                return M800FlowMode.IVR;
            default:
                return M800FlowMode.MT;
        }
    }

    /**
     * Error codes of the current manager (M800VerificationErrors) as the errors of this API.
     */
    private static M800VerificationError toError(int code) {
        // Codes not listed, such as 105, become ConnectionError. Code 157 gives MTCallTimeout, the
        // same error the local timeout reports.
        switch (code) {
            case 101:
                return M800VerificationError.NoNetwork;
            case 102:
                return M800VerificationError.NoMobileNetwork;
            case 103:
                return M800VerificationError.NoSIMCard;
            case 104:
                return M800VerificationError.DualSIMCardIsNotAvailableForMO;
            case 106:
                return M800VerificationError.PhoneNumberLengthInvalid;
            case 107:
                return M800VerificationError.InvalidCountryCodeCallCode;
            case 130:
                return M800VerificationError.PermissionMissing_Internet;
            case 131:
                return M800VerificationError.PermissionMissing_AccessNetworkState;
            case 132:
                return M800VerificationError.PermissionMissing_CallPhone;
            case 133:
                return M800VerificationError.PermissionMissing_ReadPhoneState;
            case 151:
                return M800VerificationError.CannotGetAccessNumber;
            case 152:
                return M800VerificationError.FailedToMakeMOOutgoingCall;
            case 157:
                return M800VerificationError.MTCallTimeout;
            case 158:
                return M800VerificationError.VerificationTimeout;
            case 161:
                return M800VerificationError.CannotGetAuthToken;
            case 600:
                return M800VerificationError.VerificationAbortedManually;
            default:
                return M800VerificationError.ConnectionError;
        }
    }
}
