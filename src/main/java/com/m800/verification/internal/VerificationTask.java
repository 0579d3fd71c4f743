/*
 * Base class for a single verification run, executed synchronously by start on whatever thread
 * calls it. start records that thread, runs checkPermissions, and then runVerification, which
 * calls the subclass's doVerification and turns its exceptions into error reports. notifyError
 * sets the error state and posts onError to the executor, unless the reporting thread has been
 * interrupted. abort interrupts the recorded thread from another thread and sets the aborted
 * state. The nested interfaces and VerificationComponents carry the shared collaborators a task
 * needs.
 */
package com.m800.verification.internal;

import android.Manifest;

import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationType;
import com.m800.verification.R;
import com.m800.verification.internal.callback.ErrorListener;
import com.m800.verification.internal.exception.VerificationException;
import com.m800.verification.internal.util.AbstractLogger;
import com.m800.verification.internal.util.NetworkErrorHandler;
import com.m800.verification.internal.util.StringUtils;

import java.io.InterruptedIOException;
import java.util.concurrent.Executor;

public abstract class VerificationTask {

    private static final String TAG = "e";

    protected M800VerificationConfiguration configuration;

    protected ErrorListener verificationCallback;

    protected PermissionChecker permissionChecker;

    protected MessageResolver messageResolver;

    protected NetworkStatus networkStatus;

    private Executor executor;

    protected SessionToken session;

    /**
     * Set by start to the thread running the task, so that abort can interrupt it from elsewhere.
     */
    private Thread workerThread;

    protected HostSelector hostSelector;

    protected TokenSource tokenSource;

    /**
     * Updated only when a StateListener is present.
     */
    private int state = 0;

    private StateListener listener;

    protected AbstractLogger logger;

    private NetworkErrorHandler exceptionHandler;

    public VerificationTask(SessionToken token,
                            M800VerificationConfiguration configuration,
                            VerificationComponents params,
                            ErrorListener verificationCallback) {

        this.permissionChecker = params.permissionChecker;
        this.verificationCallback = verificationCallback;
        this.messageResolver = params.messageResolver;
        this.networkStatus = params.networkStatus;
        this.executor = params.executor;
        this.session = token;
        this.hostSelector = params.hostSelector;
        this.tokenSource = params.tokenSource;
        this.listener = params.stateListener;
        this.logger = params.logger;
        this.configuration = configuration;

        // Failures recognized by the network handler are turned into onError through
        // notifyErrorCode. They therefore go through the same state change and interruption check
        // as every other error.
        exceptionHandler = new NetworkErrorHandler() {
            @Override
            public void reportError(int errorCode, int errorMessageId) {
                notifyErrorCode(errorCode, errorMessageId);
            }
        };
    }

    private void runVerification() throws InterruptedException {

        // running
        setState(2);

        try {
            doVerification();
        } catch (VerificationException e) {

            logger.warn(TAG, e.getClass().getSimpleName() + ": " + e.getMessage());

            // Example: an exception with an empty message and a resource id is reported with that
            // resource's resolved text, while one with its own message text is reported with that
            // text.
            if (StringUtils.isNullOrEmpty(e.getMessage())) {
                // no message text, resolve the message resource instead
                notifyErrorCode(e.getErrorCode(), e.getErrorMessageResource());
            } else {
                notifyError(e.getErrorCode(), e.getMessage());
            }

        } catch (Exception e) {

            // Exceptions handled by exceptionHandler have already been reported. Of the rest,
            // runtime exceptions are logged and rethrown out of start on the worker thread,
            // interruptions are only logged, and any other exception becomes code -1 with its
            // message.
            if (!exceptionHandler.handleException(e)) {
                if (e instanceof RuntimeException) {
                    logger.errorWithException(TAG, null, e);
                    throw (RuntimeException) e;
                } else if (e instanceof InterruptedException || e instanceof InterruptedIOException) {
                    logger.errorWithException(TAG, null, e);
                } else {
                    notifyError(-1, e.getMessage());
                }
            }
        }
    }

    private void onAbort() {
        // aborted
        setState(12);
        logger.info(TAG, "onAbort");
    }

    /**
     * Synchronized because both the worker thread and an aborting thread call it. With a null
     * listener nothing is recorded at all, and the state field keeps its earlier value.
     */
    protected synchronized void setState(int state) {
        if (listener != null) {
            logger.debug(TAG, "[Verification State] " + state);
            this.state = state;
            listener.onStateChanged(state);
        }
    }

    /**
     * errorMessageId is a message resource id passed to the resolver, e.g. R.string.no_network.
     */
    protected final void notifyErrorCode(int errorCode, int errorMessageId) {
        notifyError(errorCode, messageResolver.getErrorMessage(errorMessageId));
    }

    protected void notifyError(final int errorCode, final String errorMessage) {

        // error
        setState(11);

        logger.error(TAG, "errorCode:" + errorCode + ", errorMessage:" + errorMessage);

        // Checked on the reporting thread. Once abort has interrupted the worker thread, the error
        // is still logged and the state set, but onError is not delivered.
        if (!Thread.currentThread().isInterrupted()) {
            runOnCallbackThread(new Runnable() {
                @Override
                public void run() {
                    verificationCallback.onError(getType(), errorCode, errorMessage);
                }
            });
        }
    }

    protected void runOnCallbackThread(Runnable runnable) {
        executor.execute(runnable);
    }

    protected boolean checkPermissions() {

        // checking permissions
        setState(1);

        // check INTERNET permission and ACCESS_NETWORK_STATE permission
        int errorCode = -1;
        int errorMsg = -1;

        // The checks run in this order and the first failure wins. A missing ACCESS_NETWORK_STATE
        // gives 131 even when INTERNET is also missing, and network availability is checked only
        // when both permissions are granted.
        if (!permissionChecker.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            errorCode = 131;
            errorMsg = R.string.missing_permission_access_network_state;
        } else if (!permissionChecker.hasPermission(Manifest.permission.INTERNET)) {
            errorCode = 130;
            errorMsg = R.string.missing_permission_internet;
        } else if (!networkStatus.isNetworkAvailable()) {
            errorCode = 101;
            errorMsg = R.string.no_network;
        }

        // -1 is the marker for "no failure found"; any other value means an error has just been
        // posted.
        if (errorCode != -1) {
            notifyErrorCode(errorCode, errorMsg);
            return false;
        } else {
            return true;
        }
    }

    protected abstract M800VerificationType getType();

    protected abstract void doVerification() throws VerificationException, InterruptedException;

    protected void onStarted() {
        // started
        setState(10);
    }

    public void start() {

        workerThread = Thread.currentThread();

        // When a check fails, the error has already been posted and doVerification is never
        // called.
        if (checkPermissions()) {
            try {
                runVerification();
            } catch (InterruptedException e) {
                logger.info(TAG, "Interrupted");
            }
        }
    }

    public void abort() {

        // Relies on start having recorded workerThread. When called from the worker thread itself,
        // it skips the interrupt and only updates the state.
        if (workerThread != Thread.currentThread()) {
            workerThread.interrupt();
        }

        onAbort();
    }

    public static interface PermissionChecker {
        boolean hasPermission(String permission);
    }

    public static interface MessageResolver {
        String getErrorMessage(int errorCode);
        String getString(String key);
    }

    public static interface NetworkStatus {
        boolean isNetworkAvailable();
    }

    /**
     * Bundle of shared collaborators, built once by the manager and handed to every task. Its
     * private fields are read directly by the VerificationTask constructor, which the enclosing
     * class is allowed to do.
     */
    public static class VerificationComponents {

        private PermissionChecker permissionChecker;

        private MessageResolver messageResolver;

        private NetworkStatus networkStatus;

        private Executor executor;

        private HostSelector hostSelector;

        private TokenSource tokenSource;

        private StateListener stateListener;

        private AbstractLogger logger;

        public VerificationComponents(PermissionChecker permissionChecker,
                                      MessageResolver messageResolver,
                                      NetworkStatus networkStatus,
                                      HostSelector hostSelector,
                                      AbstractLogger logger,
                                      TokenSource tokenSource,
                                      Executor executor,
                                      StateListener stateListener) {

            this.permissionChecker = permissionChecker;
            this.messageResolver = messageResolver;
            this.networkStatus = networkStatus;
            this.executor = executor;
            this.hostSelector = hostSelector;
            this.logger = logger;
            this.tokenSource = tokenSource;
            this.stateListener = stateListener;
        }
    }

    public interface TokenSource {
        String getToken();
    }

    public interface StateListener {
        void onStateChanged(int state);
    }

    /**
     * Holds a single string value fixed at construction and exposes it through getValue.
     */
    public static class SessionToken {
        private String value;

        public SessionToken(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
