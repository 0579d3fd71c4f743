/*
 * Implements the public verification manager by wiring injected collaborators and tracking at most
 * one phone verification and one multi-device verification at a time. The constructor builds a
 * ComponentProvider and a server URL, and then calls initialize. initialize copies the
 * collaborators, shares a HostSelector with both services, and builds the VerificationComponents,
 * the CallbackDispatcher and the loader listener. Each start method first checks the configuration
 * and the current slot. It then marks the new task as current, runs it synchronously on the
 * background executor, and finally posts a cleaner to the callback executor that frees the slot.
 * Results and errors reach every registered listener through CallbackDispatcher, which also
 * records the last successful results in a VerifiedResultHolder shared with the manager.
 */
package com.m800.verification.internal;

import android.content.Context;

import com.m800.verification.M800CountryCode;
import com.m800.verification.M800MultiDeviceVerifiedResult;
import com.m800.verification.M800PhoneVerifiedResult;
import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationManager;
import com.m800.verification.M800VerificationManagerCallback;
import com.m800.verification.M800VerificationType;
import com.m800.verification.MultiDeviceCode;
import com.m800.verification.PhoneNumberInfo;
import com.m800.verification.R;
import com.m800.verification.internal.VerificationTask.MessageResolver;
import com.m800.verification.internal.VerificationTask.NetworkStatus;
import com.m800.verification.internal.VerificationTask.PermissionChecker;
import com.m800.verification.internal.VerificationTask.SessionToken;
import com.m800.verification.internal.VerificationTask.StateListener;
import com.m800.verification.internal.VerificationTask.TokenSource;
import com.m800.verification.internal.VerificationTask.VerificationComponents;
import com.m800.verification.internal.callback.PhoneNumberInfoListener;
import com.m800.verification.internal.network.HttpRequestManager;
import com.m800.verification.internal.service.MultiDeviceVerificationService;
import com.m800.verification.internal.service.VerificationService;
import com.m800.verification.internal.service.response.DeviceCodeValidateResponse;
import com.m800.verification.internal.util.AbstractLogger;
import com.m800.verification.internal.util.NetworkErrorHandler;
import com.m800.verification.internal.util.Preconditions;
import com.m800.verification.internal.util.phone.PhoneNumberMatcher;
import com.m800.verification.internal.util.phone.PhoneNumberValidator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class VerificationManagerImpl implements M800VerificationManager {

    private static final String TAG = "f";

    private HostSelector hostSelector;

    /**
     * Written by the loader listener set up in initialize, before listeners are told of success.
     * It stays null until a load succeeds.
     */
    private PhoneNumberInfo phoneNumberInfo;

    private M800VerificationConfiguration configuration;

    private HttpRequestManager httpClient;

    private VerificationService serviceClient;

    private PhoneVerification.PhoneController phoneController;

    private SessionToken sessionToken;

    private TokenSource tokenSource;

    private Executor callbackExecutor;

    private Executor executor;

    private AbstractLogger logger;

    private PhoneNumberLoader phoneNumberLoader;

    private PermissionChecker permissionChecker;

    private MessageResolver messageResolver;

    private NetworkStatus networkStatus;

    private ComponentProvider components;

    private VerifiedResultHolder verifiedResults;

    /**
     * Volatile because it is set on the caller's thread, cleared by the cleaner on the callback
     * executor, and read by the getters from any thread. A non-null value means a phone
     * verification is in progress, which blocks starting another one and changing the
     * configuration.
     */
    private volatile PhoneVerification currentPhoneVerification;

    /**
     * Same lifecycle as currentPhoneVerification, for the multi-device flow. While it is non-null,
     * startMultiDeviceCodeVerification does not create a new task.
     */
    private volatile MultiDeviceVerification currentMultiDeviceVerification;

    private CallbackDispatcher callbackDispatcher;

    private MultiDeviceVerificationService deviceService;

    private PhoneNumberMatcher phoneNumberMatcher;

    private VerificationComponents verificationComponents;

    private NetworkErrorHandler errorHandler;

    /**
     * Shared by the manager and CallbackDispatcher. The dispatcher writes results on success, the
     * manager nulls them when a new verification starts, and the getLast methods return them.
     */
    private static class VerifiedResultHolder {
        private M800PhoneVerifiedResult phoneResult;
        private M800MultiDeviceVerifiedResult multiDeviceResult;
    }

    public VerificationManagerImpl(Context context, AbstractLogger sink) {
        ComponentProvider impl = new VerificationComponentImpl(context, sink);
        String ivsUrl = impl.getMessageResolver().getErrorMessage(R.string.m800_sdk_ivs_server_scheme)
                + "://" + impl.getMessageResolver().getString("m800_sdk_service_ip");

        // A null state listener is passed. As a result, VerificationTask.setState neither records
        // nor reports state changes for tasks started by this manager.
        initialize(ivsUrl, impl, null);
    }

    /**
     * Posted to the callback executor after a task's start returns. It clears
     * currentPhoneVerification only when the field still refers to the finished task. After an
     * abort followed by a new start, the older task's cleaner therefore leaves the newer task in
     * place.
     */
    private class PhoneVerificationCleaner implements Runnable {

        private PhoneVerification verification;

        public PhoneVerificationCleaner(PhoneVerification verification) {
            this.verification = verification;
        }

        @Override
        public void run() {
            if (currentPhoneVerification == verification) {
                currentPhoneVerification = null;
            }
        }
    }

    /**
     * Uses the same identity check as PhoneVerificationCleaner, for the multi-device slot.
     */
    private class MultiDeviceJobCleaner implements Runnable {

        private MultiDeviceVerification verification;

        public MultiDeviceJobCleaner(MultiDeviceVerification verification) {
            this.verification = verification;
        }

        @Override
        public void run() {
            if (currentMultiDeviceVerification == verification) {
                // remove the multi-device verification when it's done
                currentMultiDeviceVerification = null;
            }
        }
    }

    private void startPhoneVerification(final PhoneVerification verification) {

        // Checked here rather than in each start method, so the task object has already been
        // built, possibly with a null configuration, by the time this throws.
        if (configuration == null) {
            throw new IllegalStateException("Verification configuration has to be set before starting verification");
        }

        if (currentPhoneVerification != null) {
            throw new IllegalStateException(messageResolver.getErrorMessage(R.string.verification_in_progress));
        }

        // Marked as current before the work is queued, so a second start that sees this field
        // fails even if the first task has not begun. The last phone result is cleared so that
        // getLastPhoneVerifiedResult cannot report a previous success while this one runs.
        currentPhoneVerification = verification;
        verifiedResults.phoneResult = null;

        executor.execute(new Runnable() {
            @Override
            public void run() {

                // hold a reference to the current one to avoid race condition issue
                final PhoneVerification target = verification;

                // start the request synchronously
                target.start();

                // Queued only after start returns, so the slot stays occupied for the whole run,
                // including after an error has been reported.
                callbackExecutor.execute(new PhoneVerificationCleaner(target));
            }
        });
    }

    private void runOnExecutor(Runnable runnable) {
        // Posts to the callback executor, not the background executor, so listener calls made
        // through it run where the tasks' own callbacks run.
        callbackExecutor.execute(runnable);
    }

    @Override
    public void abortMultiDeviceVerification() {
        if (currentMultiDeviceVerification != null) {

            // The type is read first because the field is nulled right after abort. The code 600
            // error is then dispatched directly on the calling thread, not through the callback
            // executor.
            M800VerificationType type = currentMultiDeviceVerification.getType();

            currentMultiDeviceVerification.abort();
            // Cleared at once so a new verification can start immediately. The aborted task's
            // later cleaner then finds a different object and leaves it alone.
            currentMultiDeviceVerification = null;

            callbackDispatcher.onError(type, 600,
                    type + " verification aborted");
        }
    }

    @Override
    public void abortPhoneVerification() {
        if (currentPhoneVerification != null) {

            M800VerificationType type = currentPhoneVerification.getType();

            currentPhoneVerification.abort();
            currentPhoneVerification = null;

            callbackDispatcher.onError(type, 600,
                    type + " verification aborted");
        }
    }

    @Override
    public void addCallback(M800VerificationManagerCallback listener) {
        callbackDispatcher.addListener(listener);
    }

    @Override
    public M800VerificationType getCurrentVerificationType() {
        // Only the phone slot is consulted, so a running multi-device verification alone still
        // yields null.
        if (currentPhoneVerification != null) {
            return currentPhoneVerification.getType();
        } else {
            return null;
        }
    }

    @Override
    public M800MultiDeviceVerifiedResult getLastMultiDeviceVerifiedResult() {
        // Null from the moment a new multi-device verification starts until its onSuccess is
        // dispatched.
        return verifiedResults.multiDeviceResult;
    }

    @Override
    public M800PhoneVerifiedResult getLastPhoneVerifiedResult() {
        return verifiedResults.phoneResult;
    }

    @Override
    public PhoneNumberInfo getPhoneNumberInfo() {
        return phoneNumberInfo;
    }

    @Override
    public String getSDKVersion() {
        return "3.4.0.9";
    }

    @Override
    public boolean isConfigured() {
        return configuration != null;
    }

    @Override
    public boolean isPhoneVerificationInProgress() {
        return currentPhoneVerification != null;
    }

    @Override
    public void loadPhoneNumberInfo() {
        phoneNumberLoader.loadPhoneNumberInfo();
    }

    @Override
    public void removeCallback(M800VerificationManagerCallback listener) {
        callbackDispatcher.removeListener(listener);
    }

    @Override
    public void requestResendCode() {
        // instanceof is false when no verification is in progress, so that case also throws.
        if (currentPhoneVerification instanceof CodeInputVerification) {

            CodeInputVerification verification = (CodeInputVerification) currentPhoneVerification;
            verification.resendCode();

        } else {
            throw new IllegalStateException(
                    "You cannot request resend code as there's no SMS/IVR verification in progress");
        }
    }

    @Override
    public void setConfiguration(M800VerificationConfiguration configuration) {

        Preconditions.requireNonNull(configuration);

        // Only the phone slot is checked before the new configuration is pushed to the host
        // selector, the HTTP client and both services.
        if (currentPhoneVerification != null) {
            throw new IllegalStateException(
                    "Verification configuration cannot be set when there's a verification in progress");
        }

        this.configuration = configuration;
        hostSelector.setConfiguration(configuration);

        // Non-positive timeouts are skipped, so a value of 0 keeps whatever timeout the HTTP
        // client already had.
        if (configuration.getSocketTimeout() > 0) {
            httpClient.setReadTimeout(configuration.getSocketTimeout());
        }

        if (configuration.getConnectionTimeout() > 0) {
            httpClient.setConnectTimeout(configuration.getConnectionTimeout());
        }

        serviceClient.configure(configuration);
        deviceService.setConfiguration(configuration);
    }

    @Override
    public void startIvrVerification(M800CountryCode countryCode, String phoneNumber) {

        Preconditions.requireNonNull(countryCode);
        Preconditions.requireNonNull((Object) phoneNumber);

        // The task receives the dispatcher as its listener and the shared VerificationComponents.
        // Its results therefore reach every registered listener, posted through the callback
        // executor.
        IvrVerification ivrVerification =
                new IvrVerification(countryCode, phoneNumber, serviceClient, phoneController,
                        sessionToken, configuration, phoneNumberMatcher, verificationComponents, callbackDispatcher);

        startPhoneVerification(ivrVerification);
    }

    @Override
    public void startMoVerification(M800CountryCode countryCode, String phoneNumber) {

        Preconditions.requireNonNull(countryCode);
        Preconditions.requireNonNull((Object) phoneNumber);

        // Built the same way as the IVR task; only the task class differs, and it decides how the
        // number is verified.
        MoPhoneVerification m800MoPhoneVerification =
                new MoPhoneVerification(countryCode, phoneNumber, serviceClient, phoneController,
                        sessionToken, configuration, phoneNumberMatcher, verificationComponents, callbackDispatcher);

        startPhoneVerification(m800MoPhoneVerification);
    }

    @Override
    public void startMtVerification(M800CountryCode countryCode, String phoneNumber) {

        Preconditions.requireNonNull(countryCode);
        Preconditions.requireNonNull((Object) phoneNumber);

        MtPhoneVerification mtPhoneVerification =
                new MtPhoneVerification(countryCode, phoneNumber, serviceClient, phoneController,
                        sessionToken, configuration, phoneNumberMatcher, verificationComponents, callbackDispatcher);

        startPhoneVerification(mtPhoneVerification);
    }

    @Override
    public void startMultiDeviceCodeVerification() {

        if (configuration == null) {
            throw new IllegalStateException("Verification configuration has to be set before starting verification");
        }

        if (currentMultiDeviceVerification != null) {
            // A repeated call does not start a second job. An already generated code is posted to
            // the listeners again, and if no code exists yet, nothing happens.
            final MultiDeviceCode code = currentMultiDeviceVerification.getDeviceCode();

            if (code != null) {
                // notify the callbacks of the code already generated
                runOnExecutor(new Runnable() {

                  @Override
                  public void run() {
                      callbackDispatcher.onDeviceCodeGenerated(code);
                  }
              });
            }

        } else {

            final MultiDeviceVerification verification =
                    new MultiDeviceVerification(deviceService, sessionToken, configuration,
                            verificationComponents, callbackDispatcher);
            // Set before queueing, as in startPhoneVerification, so a repeated call takes the
            // branch above. The previous multi-device result is cleared for the same reason as the
            // phone result.
            currentMultiDeviceVerification = verification;

            verifiedResults.multiDeviceResult = null;

            executor.execute(new Runnable() {
                @Override
                public void run() {

                    // hold a reference to the current one to avoid race condition issue
                    final MultiDeviceVerification target = verification;

                    // start the request synchronously
                    target.start();

                    // Frees the multi-device slot once start has returned, using the identity
                    // check in MultiDeviceJobCleaner.
                    callbackExecutor.execute(new MultiDeviceJobCleaner(target));
                }
            });
        }
    }

    @Override
    public void startSmsVerification(M800CountryCode countryCode, String phoneNumber) {

        Preconditions.requireNonNull(countryCode);
        Preconditions.requireNonNull((Object) phoneNumber);

        SmsPhoneVerification smsPhoneVerification =
                new SmsPhoneVerification(countryCode, phoneNumber, serviceClient, phoneController,
                        sessionToken, configuration, phoneNumberMatcher, verificationComponents, callbackDispatcher);

        startPhoneVerification(smsPhoneVerification);
    }

    @Override
    public void validateDeviceCode(final String qrCode, final String verificationCode,
                                   final String multiDeviceCode) {

        // The arguments are checked on the caller's thread. The network request itself runs later
        // on the background executor.
        Preconditions.requireNonEmpty(qrCode);
        Preconditions.requireNonEmpty(verificationCode);
        Preconditions.requireNonEmpty(multiDeviceCode);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    validateDeviceCodeInternal(qrCode, verificationCode, multiDeviceCode);
                } catch (Exception e) {
                    // When handleException returns true, nothing more is done here. Otherwise a
                    // RuntimeException is logged and rethrown on the background thread, and a
                    // checked exception is reported as code -1 directly on that thread instead of
                    // through the callback executor.
                    if (!errorHandler.handleException(e)) {
                        if (e instanceof RuntimeException) {
                            logger.errorWithException(TAG, null, e);
                            throw (RuntimeException) e;
                        } else {

                            callbackDispatcher.onNewDeviceValidationFailure(
                                    -1,
                                    e.getMessage());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void verifyIvrCode(String code) {
        confirmCode(code);
    }

    @Override
    public void verifySmsCode(String code) {
        confirmCode(code);
    }

    private void confirmCode(String code) {
        // Shared by verifyIvrCode and verifySmsCode: either entry point forwards the code to
        // whichever code-input task is current. With no such task, it throws.
        if (currentPhoneVerification instanceof CodeInputVerification) {
            ((CodeInputVerification) currentPhoneVerification).submitCode(code);
        } else {
            throw new IllegalStateException(
                    "You cannot confirm SMS/IVR code as there's no SMS/IVR verification in progress");
        }
    }

    private void initialize(String verificationServerPrefix, ComponentProvider components,
                            StateListener listener) {

        // Components must be injected first, because the lines below call serviceClient and
        // deviceService and pass the executors, logger and resolvers on.
        injectComponents(components);

        hostSelector = new HostSelector(verificationServerPrefix);
        serviceClient.setEnvironment(hostSelector);
        deviceService.setEnvironment(hostSelector);

        // The callback executor is passed as the tasks' executor, so
        // VerificationTask.runOnCallbackThread posts to the same executor the manager uses.
        verificationComponents =
                new VerificationComponents(permissionChecker, messageResolver, networkStatus, hostSelector, logger,
                        tokenSource, callbackExecutor, listener);

        // Prepare the validator.
        phoneNumberMatcher = new PhoneNumberValidator();

        // Prepare the listener.
        verifiedResults = new VerifiedResultHolder();
        // The dispatcher gets the same holder object, so the results it records are exactly what
        // the getLast methods return.
        callbackDispatcher = new CallbackDispatcher(logger, verifiedResults);

        phoneNumberLoader.setListener(new PhoneNumberInfoListener() {
            @Override
            public void onLoadPhoneNumberInfoFailed(int errorCode, String errorMsg) {
                callbackDispatcher.onLoadPhoneNumberInfoFailed(errorCode, errorMsg);
            }

            @Override
            public void onLoadPhoneNumberInfoSuccess(PhoneNumberInfo result) {
                // Cached before dispatch so that getPhoneNumberInfo already returns the result
                // inside a listener's onLoadPhoneNumberInfoSuccess.
                phoneNumberInfo = result;
                callbackDispatcher.onLoadPhoneNumberInfoSuccess(result);
            }
        });

        // Used only by validateDeviceCode, so failures it recognizes are reported as
        // device-validation failures rather than through onError.
        errorHandler = new NetworkErrorHandler() {
            @Override
            public void reportError(final int errorCode, final int errorMessageId) {
                runOnExecutor(new Runnable() {

                    @Override
                    public void run() {
                        callbackDispatcher.onNewDeviceValidationFailure(errorCode, messageResolver.getErrorMessage(errorMessageId));
                    }
                });
            }
        };
    }

    private void validateDeviceCodeInternal(final String qrCode, final String verificationCode, final String multiDeviceCode) {

        final DeviceCodeValidateResponse response = deviceService.verifyDeviceCode(qrCode, verificationCode, multiDeviceCode);
        Runnable task;

        // A null response and an unsuccessful one both map to code 166 with the
        // failed_validate_new_device message.
        if ((response != null) && response.success) {
            task = new Runnable() {
                @Override
                public void run() {
                    callbackDispatcher.onNewDeviceValidated();
                }
            };
        } else {
            task = new Runnable() {
                @Override
                public void run() {
                    callbackDispatcher.onNewDeviceValidationFailure(166,
                            messageResolver.getErrorMessage(R.string.failed_validate_new_device));
                }};
        }
        runOnExecutor(task);
    }

    /**
     * Copies each collaborator from the provider into a field. initialize calls it before anything
     * reads those fields.
     */
    void injectComponents(ComponentProvider components) {

        this.components = components;

        phoneNumberLoader = components.getPhoneNumberLoader();
        permissionChecker = components.getPermissionChecker();
        messageResolver = components.getMessageResolver();
        networkStatus = components.getNetworkStatus();
        serviceClient = components.getServiceClient();
        sessionToken = components.getSessionToken();
        phoneController = components.getPhoneController();
        callbackExecutor = components.getCallbackExecutor();
        executor = components.getBackgroundExecutor();
        logger = components.getLogger();
        tokenSource = components.getTokenSource();
        httpClient = components.getHttpClient();
        deviceService = components.getDeviceService();
    }

    /**
     * Supplies every collaborator the manager uses. The background executor runs verification and
     * validation work, and the callback executor delivers results to listeners.
     */
    public interface ComponentProvider {
        PhoneNumberLoader getPhoneNumberLoader();

        PermissionChecker getPermissionChecker();

        MessageResolver getMessageResolver();

        NetworkStatus getNetworkStatus();

        HttpRequestManager getHttpClient();

        VerificationService getServiceClient();

        PhoneVerification.PhoneController getPhoneController();

        SessionToken getSessionToken();

        Executor getBackgroundExecutor();

        Executor getCallbackExecutor();

        AbstractLogger getLogger();

        VerificationTask.TokenSource getTokenSource();

        MultiDeviceVerificationService getDeviceService();
    }

    /**
     * Fans each event out to the registered listeners in registration order and records success
     * results in the shared holder. Because it extends the public callback type, the manager can
     * hand it to the tasks directly as their listener.
     */
    private static class CallbackDispatcher extends M800VerificationManagerCallback {

        private abstract static class CallbackAction {
            abstract void invoke(M800VerificationManagerCallback listener);
        }

        /**
         * CopyOnWriteArrayList lets listeners be added or removed during a dispatch, even from
         * inside a callback, without a ConcurrentModificationException. A dispatch already in
         * progress keeps iterating its snapshot.
         */
        private final List<M800VerificationManagerCallback> callbacks = new CopyOnWriteArrayList<>();

        private AbstractLogger logger;

        private VerifiedResultHolder verifiedResults;

        public CallbackDispatcher(AbstractLogger logger, VerifiedResultHolder verifiedResult) {
            this.logger = logger;
            this.verifiedResults = verifiedResult;
        }

        private void dispatch(CallbackAction action) {
            // Each public callback wraps its arguments in a CallbackAction and goes through this
            // loop, so the iteration rule lives in one place.
            for (M800VerificationManagerCallback listener : callbacks) {
                action.invoke(listener);
            }
        }

        void addListener(M800VerificationManagerCallback listener) {
            callbacks.add(listener);
        }

        void removeListener(M800VerificationManagerCallback listener) {
            callbacks.remove(listener);
        }

        @Override
        public void onCodeCheckedIncorrect(final String verificationCode) {
            dispatch(new CallbackAction() {
                @Override
                void invoke(M800VerificationManagerCallback listener) {
                    listener.onCodeCheckedIncorrect(verificationCode);
                }
            });
        }

        @Override
        public boolean onDeviceCodeExpired(final MultiDeviceCode qrCode) {
            // Every listener is asked, with no early exit. For answers false, true, false, all
            // three listeners are called and the result is true. With no listeners, the result is
            // false.
            boolean b = false;
            for (M800VerificationManagerCallback callback : callbacks) {
                if (callback.onDeviceCodeExpired(qrCode)) {
                    b = true;
                }
            }

            return b;
        }

        @Override
        public void onDeviceCodeGenerated(final MultiDeviceCode code) {
            dispatch(new CallbackAction() {
                @Override
                void invoke(M800VerificationManagerCallback listener) {
                    listener.onDeviceCodeGenerated(code);
                }
            });
        }

        @Override
        public void onError(final M800VerificationType verificationType, final int errorCode, final String errorMsg) {
            // Only the code is logged; the message goes to the listeners.
            logger.error(TAG, "onError:" + errorCode);
            dispatch(new CallbackAction() {
                @Override
                void invoke(M800VerificationManagerCallback listener) {
                    listener.onError(verificationType, errorCode, errorMsg);
                }
            });
        }

        @Override
        public void onLoadPhoneNumberInfoFailed(final int errorCode, final String errorMsg) {
            dispatch(new CallbackAction() {
                @Override
                void invoke(M800VerificationManagerCallback listener) {
                    listener.onLoadPhoneNumberInfoFailed(errorCode, errorMsg);
                }
            });
        }

        @Override
        public void onLoadPhoneNumberInfoSuccess(final PhoneNumberInfo result) {
            dispatch(new CallbackAction() {
                @Override
                void invoke(M800VerificationManagerCallback listener) {
                    listener.onLoadPhoneNumberInfoSuccess(result);
                }
            });
        }

        @Override
        public void onNewDeviceValidated() {
            dispatch(new CallbackAction() {
                @Override
                void invoke(M800VerificationManagerCallback listener) {
                    listener.onNewDeviceValidated();
                }
            });
        }

        @Override
        public void onNewDeviceValidationFailure(final int errorCode, final String message) {
            dispatch(new CallbackAction() {
                @Override
                void invoke(M800VerificationManagerCallback listener) {
                    listener.onNewDeviceValidationFailure(errorCode, message);
                }
            });
        }

        @Override
        public void onSuccess(final M800VerificationType verificationType, final String phoneNumber) {
            logger.error(TAG, "onSuccess:");
            // The result is recorded once, before the listeners are called, even when no
            // listener is registered.
            verifiedResults.phoneResult =
                    new M800PhoneVerifiedResult(verificationType, phoneNumber, System.currentTimeMillis());
            dispatch(new CallbackAction() {
                @Override
                void invoke(M800VerificationManagerCallback listener) {
                    listener.onSuccess(verificationType, phoneNumber);
                }
            });
        }

        @Override
        public void onSuccess(final MultiDeviceCode code, final String token, final String countryCode, final String identifier) {
            // Recorded once before dispatch, as in the phone onSuccess above.
            verifiedResults.multiDeviceResult =
                    new M800MultiDeviceVerifiedResult(code, token, countryCode, identifier,
                            System.currentTimeMillis());
            dispatch(new CallbackAction() {
                @Override
                void invoke(M800VerificationManagerCallback listener) {
                    listener.onSuccess(code, token, countryCode, identifier);
                }
            });
        }

        @Override
        public void onWaitingToReceiveCode(final int codeLength) {
            dispatch(new CallbackAction() {
                @Override
                void invoke(M800VerificationManagerCallback listener) {
                    listener.onWaitingToReceiveCode(codeLength);
                }
            });
        }
    }
}
