package com.m800.phoneverification.api;

import android.app.Application;
import android.content.Context;

import com.m800.phoneverification.impl.M800VerificationManagerImpl;

/**
 * Entry point for M800 Phone Verification API.
 */
public abstract class M800VerificationManager {

    /**
     * Shared instance; stays null until the first getInstance call creates it.
     */
    static private M800VerificationManager instance = null;

    /**
     * The first call creates an M800VerificationManagerImpl, and every later call returns that
     * same object.
     */
    static public M800VerificationManager getInstance() {
        if (instance ==  null) {
            instance = new M800VerificationManagerImpl();
        }

        return instance;
    }

    /**
     * Initializes M800 Phone Verification service.
     *
     * @param applicationKey application key
     * @param developerKey developer key
     * @param appSecret application secret
     * @param devSecret developer secret
     * @param language language
     * @param flowModes verification flow modes
     */
    public void init(String applicationKey, String developerKey, String appSecret, String devSecret, String language, M800FlowMode[] flowModes) {

    }

    /**
     * Get version of this SDK.
     *
     * @param context Application context
     * @return SDK version
     */
    public String getVersion(Context context) {

        // This base version reports no version, so callers must accept null.
        return null;
    }

    /**
     * Checks if the manager has been initialized.
     *
     * @return true if initialized, otherwise false.
     */
    public boolean isInitialized() {

        // This base version always reports not initialized.
        return false;
    }


    /**
     * Abort current request, if any.
     *
     * @return success or not
     */
    public boolean abortRequest() {
        // This base version aborts nothing and still reports success.
        return true;
    }


    /**
     * Sets the timeout for the MT call verification.
     *
     * @param milliseconds Call timeout. Unit: ms
     */
    public void setMTCallTimeout(long milliseconds) {
    }

    /**
     *  Start M800 Verification Process with the MT call method.
     *
     * @param application Application
     * @param countryCode country code of the phone number
     * @param callCode calling code of the phone number
     * @param phoneNumber Phone number you want to verify
     * @param progressCallback The callback that reports verification progress.
     */
    public M800VerificationError startMTVerification(Application application,
                                                     String countryCode,
                                                     String callCode,
                                                     String phoneNumber,
                                                     M800VerificationProgressCallback progressCallback) {
        // This base version starts nothing and returns null as the error.
        return null;
    }
}
