/*
 * Loads the country list from a bundled JSON asset and combines it with the network country and
 * line number from TelephonyManager into a PhoneNumberInfo, away from the calling thread.
 * loadPhoneNumberInfo starts at most one load at a time through the loadState flag. startLoad runs
 * buildPhoneNumberInfo on workExecutor, and the outcome is posted to the listener through
 * callbackExecutor. A successful result is cached in phoneNumberInfo, so later calls report
 * success again without reloading. setListener has to be called before loading, because both
 * notify paths call the listener.
 */
package com.m800.verification.internal;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.m800.verification.M800CountryCode;
import com.m800.verification.PhoneNumberInfo;
import com.m800.verification.R;
import com.m800.verification.internal.callback.PhoneNumberInfoListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class PhoneNumberLoader {

    private PhoneNumberInfo phoneNumberInfo;
    private PhoneNumberInfoListener listener;
    private Executor callbackExecutor;

    private Executor workExecutor;

    private Context context;

    /**
     * Only the IDLE to LOADING change goes through compareAndSet. Both notify methods put the flag
     * back to IDLE before posting, so a listener that retries from a failure callback can start a
     * new load.
     */
    private AtomicInteger loadState = new AtomicInteger(STATE_IDLE);

    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 1;

    private Gson gson;

    PhoneNumberLoader(Context context, Executor callbackExecutor, Executor workExecutor) {

        this.callbackExecutor = callbackExecutor;
        this.workExecutor = workExecutor;

        this.context = context;

        gson = new Gson();
    }

    private M800CountryCode findCountryCode(TelephonyManager telephonyManager, M800CountryCode[] countries) {

        // Try to guess the country code from the network country.
        String countryCode = telephonyManager.getNetworkCountryIso();
        if (countryCode != null) {
            // Upper-cased with Locale.ROOT so the result does not depend on the device locale; the
            // match below is an exact, case-sensitive equals.
            countryCode = countryCode.toUpperCase(java.util.Locale.ROOT);
        }

        M800CountryCode validCountryCode = null;

        if (countryCode != null && countryCode.length() > 0) {
            // The loop does not stop at the first hit, so if several entries share the code the
            // last one is returned. An empty or unmatched ISO code yields null.
            for (M800CountryCode M800CountryCode : countries) {
                if (M800CountryCode.getCountryCode().equals(countryCode)) {
                    validCountryCode = M800CountryCode;
                }
            }
        }

        return validCountryCode;
    }

    private String extractLocalNumber(TelephonyManager telephonyManager, M800CountryCode validCountryCode) {

        String phoneNumber = telephonyManager.getLine1Number();

        // try to remove country code from the phone number
        if (phoneNumber != null &&
                phoneNumber.startsWith("+") &&
                context != null && validCountryCode != null) {

            // Example: with a call code of 852, a line number "+85291234567" becomes "91234567". A
            // number without a leading plus, or one read when no country matched, is returned
            // exactly as TelephonyManager gave it, possibly null.
            String callCode = "+" + validCountryCode.getCallCode();
            phoneNumber = phoneNumber.replace(callCode, "");
        }

        return phoneNumber;
    }

    private void notifyLoadFailed(final int errorCode, final String errorMessage) {

        loadState.set(STATE_IDLE);

        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onLoadPhoneNumberInfoFailed(errorCode, errorMessage);
            }
        });
    }

    private void notifyLoadSuccess() {

        loadState.set(STATE_IDLE);

        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onLoadPhoneNumberInfoSuccess(phoneNumberInfo);
            }
        });
    }

    private void startLoad() {

        workExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // Every outcome below ends in one of the notify methods, which reset loadState. A
                // null country list, malformed JSON and an unreadable asset all report code 180,
                // each with different text.
                try {
                    phoneNumberInfo = buildPhoneNumberInfo();

                    if (phoneNumberInfo == null) {
                        notifyLoadFailed(180,
                                "cannot load phone number info");
                    } else {
                        notifyLoadSuccess();
                    }
                } catch (JsonSyntaxException e) {
                    notifyLoadFailed(180,
                            JsonSyntaxException.class.getSimpleName());
                } catch (IOException e) {
                    notifyLoadFailed(180,
                            "Cannot load phone number info, are you missing the countries json file in asset?");
                } catch (SecurityException e) {
                    // The TelephonyManager getters throw SecurityException when the phone-state
                    // permission is missing, so that case gets its own code and a localized
                    // message.
                    notifyLoadFailed(133,
                            context.getString(R.string.missing_permission_read_phone_state));
                }
            }
        });
    }

    private PhoneNumberInfo buildPhoneNumberInfo() throws IOException {

        M800CountryCode[] countries = loadCountries();

        // return null if no country data is loaded
        if (countries == null) {
            return null;
        }

        // get telephony manager
        TelephonyManager telephonyManager = getTelephonyManager();

        // A null country is passed through: extractLocalNumber then leaves the number as read, and
        // PhoneNumberInfo is built with a null country code.
        M800CountryCode countryCode = findCountryCode(telephonyManager, countries);
        String phoneNumber = extractLocalNumber(telephonyManager, countryCode);

        PhoneNumberInfo phoneNumberInfo = new PhoneNumberInfo(countryCode, phoneNumber, countries);

        return phoneNumberInfo;
    }

    String readAsset(String fileName) throws IOException {

        String assetData;

        InputStream is = context.getAssets().open(fileName);
        int size = is.available();

        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        assetData = new String(buffer, "UTF-8");

        return assetData;
    }

    public void loadPhoneNumberInfo() {
        // return data immediately if it is loaded
        if (phoneNumberInfo != null) {
            // A cached result is still reported through the listener on the callback executor
            // rather than returned, so both paths answer asynchronously.
            notifyLoadSuccess();
            return;
        }

        // check to avoid double loading
        if (loadState.compareAndSet(STATE_IDLE, STATE_LOADING)) {
            startLoad();
        }
    }

    public void setListener(PhoneNumberInfoListener listener) {
        this.listener = listener;
    }

    M800CountryCode[] loadCountries() throws IOException {

        String assetData;
        try {
            // If the first asset cannot be opened, the second name is tried. An IOException from
            // the second one propagates to startLoad.
            assetData = readAsset("countries_en.json");
        } catch (IOException e) {
            // fall back to the alternative countries file
            assetData = readAsset("verification_countries_en.json");
        }

        // Gson returns null for an empty asset, and buildPhoneNumberInfo turns that into a
        // failure.
        M800CountryCode[] countries =
                gson.fromJson(assetData, M800CountryCode[].class);

        return countries;
    }

    TelephonyManager getTelephonyManager() {
        return (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
