/*
 * Runs multi-device verification by generating a device code, handing it to the listener on the
 * callback thread and polling the server until that code is validated. When the code outlives the
 * configured valid time, the listener is asked on the callback thread whether to regenerate; a yes
 * starts the outer loop again with a fresh code, while a no, or no answer within one second, ends
 * the task without a success callback. On validation the listener receives the code with the
 * returned token, country code and identifier.
 */
package com.m800.verification.internal;

import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationType;
import com.m800.verification.MultiDeviceCode;
import com.m800.verification.R;
import com.m800.verification.internal.callback.DeviceCodeListener;
import com.m800.verification.internal.exception.VerificationException;
import com.m800.verification.internal.service.MultiDeviceVerificationService;
import com.m800.verification.internal.service.response.DeviceCodeGenerateResponse;
import com.m800.verification.internal.service.response.DeviceCodeValidationStatusResponse;
import com.m800.verification.internal.util.StringUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultiDeviceVerification extends VerificationTask {

    /**
     * Volatile because it is written on the worker thread and read by runnables on the callback
     * thread.
     */
    private volatile MultiDeviceCode deviceCode;
    private MultiDeviceVerificationService service;
    private DeviceCodeListener deviceCodeListener;
    private CountDownLatch expiryLatch;
    /**
     * Holds the configuration passed to the constructor; it supplies the code valid time.
     */
    private M800VerificationConfiguration configuration2;

    public MultiDeviceVerification(MultiDeviceVerificationService service, SessionToken token, M800VerificationConfiguration configuration,
                                   VerificationComponents verificationComponents, DeviceCodeListener listener) {
        super(token, configuration, verificationComponents, listener);
        this.service = service;
        deviceCodeListener = listener;
        configuration2 = configuration;
    }

    private void notifyListener(final MultiDeviceCode endCode, final String verificationToken, final String countryCode, final String
            phoneNumber) {
        runOnCallbackThread(new Runnable() {
            @Override
            public void run() {
                deviceCodeListener.onSuccess(endCode, verificationToken, countryCode, phoneNumber);
            }
        });
    }

    @Override
    protected void doVerification() throws VerificationException, InterruptedException {
        // must re-generate status after time-out, hence outermost loop
        ValidatedIdentity validatedIdentity = null;
        // Atomic so the listener's answer, set on the callback thread, is seen by the polling
        // thread.
        final AtomicBoolean reGenerate = new AtomicBoolean();
        do {
            reGenerate.set(false);
            // generate qr_code
            DeviceCodeGenerateResponse generateCodeResponse = service.generateDeviceCode();

            // A missing reply or an empty QR or verification code fails with 165 before anything
            // reaches the listener.
            if (generateCodeResponse == null || StringUtils.isNullOrEmpty(generateCodeResponse.qrCode) ||
                    StringUtils.isNullOrEmpty(generateCodeResponse.verificationCode)) {
                throw new VerificationException(165, R.string.invalid_response);
            }

            deviceCode = new MultiDeviceCode(generateCodeResponse.qrCode, generateCodeResponse.verificationCode);
            // on device code generated
            runOnCallbackThread(new Runnable() {
                @Override
                public void run() {
                    deviceCodeListener.onDeviceCodeGenerated(deviceCode);
                }
            });
            long generatedAt = System.currentTimeMillis();
            while (validatedIdentity == null && !reGenerate.get()) {
                long now = System.currentTimeMillis();
                // poll until validated
                DeviceCodeValidationStatusResponse statusResponse = service.getDeviceCodeStatus(deviceCode.getQrCode());
                // Any non-null status reply counts as validated; a null reply means not yet, and
                // polling goes on.
                if (statusResponse != null) {
                    validatedIdentity = new ValidatedIdentity(statusResponse.verificationToken, statusResponse.identity.countryCode,
                            statusResponse.identity.identifier);
                }

                // if timeout, ask user if they want to re-generate
                if (validatedIdentity == null && System.currentTimeMillis() - generatedAt > configuration2.getMultiDeviceCodeValidTime()) {
                    expiryLatch = new CountDownLatch(1);
                    runOnCallbackThread(new Runnable() {
                        @Override
                        public void run() {
                            reGenerate.set(deviceCodeListener.onDeviceCodeExpired(deviceCode));
                            expiryLatch.countDown();
                        }
                    });
                    // wait up to one second for the user's decision
                    expiryLatch.await(1000, TimeUnit.MILLISECONDS);
                    // user refuses to re-generate
                    if (!reGenerate.get()) {
                        return;
                    }
                } else {
                    // Sleeps for the polling interval minus the time the status request took,
                    // never less than zero: with a 3000 ms interval and a 700 ms request it sleeps
                    // 2300 ms, and with a 3500 ms request it does not sleep.
                    long delay = System.currentTimeMillis() - now;
                    Thread.sleep(Math.max(0, configuration.getMultiDevicePollingValidateStatusInterval() - delay));
                }
            }
        } while (reGenerate.get());

        // Reached only with a validated identity, since every other exit returns or throws.
        notifyListener(deviceCode, validatedIdentity.verificationToken, validatedIdentity.countryCode, validatedIdentity.identifier);
    }

    @Override
    protected M800VerificationType getType() {
        return M800VerificationType.MULTI_DEVICE;
    }

    public MultiDeviceCode getDeviceCode() {
        return deviceCode;
    }

    private static class ValidatedIdentity {
        String verificationToken;
        String countryCode;
        String identifier;

        public ValidatedIdentity(String verificationToken, String countryCode, String identifier) {
            this.verificationToken = verificationToken;
            this.countryCode = countryCode;
            this.identifier = identifier;
        }
    }
}
