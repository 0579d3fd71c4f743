/*
 * Builds every shared collaborator of the verification tasks once, in the constructor, and returns
 * those same instances from its getters, so all callers of one provider share one thread pool,
 * HTTP client, telephony controller and session token. Both service clients send through the
 * single HTTP client and request helper, and one device ID resolver serves both the request helper
 * and the telephony manager.
 */
package com.m800.verification.internal;

import android.content.Context;

import com.m800.verification.internal.network.HttpRequestManager;
import com.m800.verification.internal.network.HttpRequestManagerImpl;
import com.m800.verification.internal.service.MultiDeviceVerificationService;
import com.m800.verification.internal.service.MultiDeviceVerificationServiceImpl;
import com.m800.verification.internal.service.PhoneVerificationServiceImpl;
import com.m800.verification.internal.service.RequestHelper;
import com.m800.verification.internal.service.VerificationService;
import com.m800.verification.internal.util.AbstractLogger;
import com.m800.verification.internal.util.PermissionChecker;
import com.m800.verification.internal.util.DeviceIdResolver;
import com.m800.verification.internal.util.MainThreadExecutor;
import com.m800.verification.internal.util.NetworkConnectivityChecker;
import com.m800.verification.internal.util.NonceGenerator;
import com.m800.verification.internal.util.RequestSigner;
import com.m800.verification.internal.util.ResourceStringProvider;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class VerificationComponentImpl implements VerificationManagerImpl.ComponentProvider {

    private PhoneNumberLoader dispatcher;
    private VerificationTask.PermissionChecker permissionChecker;
    private VerificationTask.MessageResolver messageResolver;
    private VerificationTask.NetworkStatus networkStatus;
    private HttpRequestManager httpClient;
    private VerificationService serviceClient;
    private VerificationTask.SessionToken sessionToken;
    private PhoneVerification.PhoneController phoneController;
    private Executor callbackExecutor;
    private ExecutorService executor;
    private AbstractLogger logger;
    private VerificationTask.TokenSource tokenSource;
    private MultiDeviceVerificationService deviceService;

    VerificationComponentImpl(Context context, AbstractLogger logger) {
        // Only the application context is handed to the components, so none of them keeps the
        // caller's own context object, such as an activity.
        Context safeContext = context.getApplicationContext();
        // A cached pool creates threads as needed and reuses idle ones, so blocking work does not
        // queue behind other tasks.
        executor = Executors.newCachedThreadPool();
        callbackExecutor = new MainThreadExecutor();
        // The phone number loader gets both executors: the background pool and the callback
        // executor.
        dispatcher = new PhoneNumberLoader(safeContext, callbackExecutor, executor);
        permissionChecker = new PermissionChecker(safeContext, logger);
        messageResolver = new ResourceStringProvider(safeContext);
        networkStatus = new NetworkConnectivityChecker(safeContext);
        DeviceIdResolver deviceIdResolver = new DeviceIdResolver(safeContext, logger);
        httpClient = new HttpRequestManagerImpl(logger, 10000, 30000);
        RequestHelper helper = new RequestHelper(logger, deviceIdResolver);
        // Each service client gets its own RequestSigner but shares the HTTP client and the
        // helper.
        serviceClient = new PhoneVerificationServiceImpl(httpClient, helper, new RequestSigner(logger));
        phoneController = new M800TelephonyManager(safeContext, logger, deviceIdResolver);
        // The session token is built from the application's package name.
        sessionToken = new VerificationTask.SessionToken(safeContext.getPackageName());
        // The same logger that every component above received.
        this.logger = logger;
        tokenSource = new NonceGenerator();
        deviceService = new MultiDeviceVerificationServiceImpl(httpClient, helper, new RequestSigner(logger));
    }

    @Override
    public PhoneNumberLoader getPhoneNumberLoader() {
        // Each getter returns the instance built in the constructor; none creates a new object per
        // call.
        return dispatcher;
    }

    @Override
    public VerificationTask.PermissionChecker getPermissionChecker() {
        return permissionChecker;
    }

    @Override
    public VerificationTask.MessageResolver getMessageResolver() {
        return messageResolver;
    }

    @Override
    public VerificationTask.NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    @Override
    public HttpRequestManager getHttpClient() {
        return httpClient;
    }

    @Override
    public VerificationService getServiceClient() {
        return serviceClient;
    }

    @Override
    public PhoneVerification.PhoneController getPhoneController() {
        return phoneController;
    }

    @Override
    public VerificationTask.SessionToken getSessionToken() {
        return sessionToken;
    }

    @Override
    public Executor getBackgroundExecutor() {
        // The pool is handed out only as a plain Executor; its ExecutorService methods are not
        // offered through this getter.
        return executor;
    }

    @Override
    public Executor getCallbackExecutor() {
        return callbackExecutor;
    }

    @Override
    public AbstractLogger getLogger() {
        return logger;
    }

    @Override
    public VerificationTask.TokenSource getTokenSource() {
        return tokenSource;
    }

    @Override
    public MultiDeviceVerificationService getDeviceService() {
        return deviceService;
    }
}
