/*
 * Sends IQs through the SDK connection and reports results through MimsService callbacks.
 * sendIQAsync checks the connection and hands the IQ to the SDK with a callback that forwards the
 * first result or error. It then passes the SDK's return code to MimsErrorHandler. sendIQ wraps
 * sendIQAsync with a latch to block the calling thread.
 */
package com.m800.sdk.conference.internal.service;

import com.m800.sdk.common.M800SDKInternal;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.service.error.IQException;
import com.m800.sdk.conference.internal.service.error.MimsServiceException;
import com.m800.sdk.conference.internal.service.iq.response.IQResponse;
import com.m800.sdk.conference.internal.util.Logger;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.connect.object.ElvavoIQCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.provider.IQProvider;

public class MimsServiceImpl implements MimsService {

    private static final String TAG = MimsServiceImpl.class.getSimpleName();

    private M800SDKInternal sdk;
    private MimsErrorHandler errorHandler;
    private Logger logger;

    public MimsServiceImpl(M800SDKInternal sdk, MimsErrorHandler errorHandler, Logger logger) {
        this.errorHandler = errorHandler;
        this.sdk = sdk;
        this.logger = logger;
    }

    @Override
    public void registerProvider(String element, String namespace, IQProvider iqProvider) {
        sdk.addIQProvider(element, namespace, iqProvider);
    }

    public boolean isReady() {
        return sdk.isConnected();
    }

    @Override
    public IQResponse sendIQ(ElvavoIQ iq) throws MimsServiceException {
        // The latch is counted down by whichever callback fires. A successful await therefore
        // means at least one of the two references below has been set.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<IQResponse> response = new AtomicReference<>();
        final AtomicReference<MimsServiceException> error = new AtomicReference<>();
        sendIQAsync(iq, new IQCallback() {
            @Override
            public void onResponse(IQResponse iqResponse) {
                response.set(iqResponse);
                latch.countDown();
            }

            @Override
            public void onError(MimsServiceException e) {
                error.set(e);
                latch.countDown();
            }
        });
        try {
            // A positive custom timeout is in milliseconds, and zero or a negative value waits
            // with no limit. For example, 5000 gives up after five seconds and throws Request
            // timeout. A reply arriving later only sets a reference that nobody reads.
            long customTimeout = iq.getCustomTimeout();
            boolean awaitResult = true;
            if (customTimeout > 0) {
                awaitResult = latch.await(customTimeout, TimeUnit.MILLISECONDS);
            } else {
                latch.await();
            }
            if (!awaitResult) {
                throw new MimsServiceException("Request timeout");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new MimsServiceException(e);
        }
        // An error from the callback is thrown as it is, not wrapped again.
        if (error.get() != null) {
            throw error.get();
        }
        return response.get();
    }

    @Override
    public void sendIQAsync(ElvavoIQ iq, IQCallback callback) {
        // When the SDK is not connected, the error is delivered on the caller's thread and nothing
        // is sent.
        if (!isReady()) {
            callback.onError(new MimsServiceException("ElvavoConnect not ready"));
            return;
        }

        // Shared by the two SDK callbacks. getAndSet lets only the first of the result or error
        // reach the caller's callback.
        final AtomicBoolean handled = new AtomicBoolean(false);

        final IQCallback finalCallback = callback;
        int errorCode = sdk.sendIQ(iq, new ElvavoIQCallback() {
            @Override
            public void onIQResultForId(String id, ElvavoIQ packet) {
                if (!handled.getAndSet(true)) {
                    finalCallback.onResponse(new IQResponse(id, packet));
                }
            }

            @Override
            public void onIQError(ElvavoIQ packet) {
                if (!handled.getAndSet(true)) {
                    // Logs the packet error's message only when the packet carries one. The
                    // IQException is built either way.
                    if (packet.getError() != null) {
                        logger.logError(TAG, packet.getError().getMessage());
                    }
                    finalCallback.onError(new IQException(packet));
                }
            }
        });

        try {
            // The int returned by sdk.sendIQ is mapped through ElvavoError. Any code other than
            // NO_ERROR makes the handler throw, which turns it into an error callback.
            errorHandler.handleErrorCode(errorCode);
        } catch (M800ConferenceException e) {
            // Marks the request as handled, so a result or error that arrives later from the SDK
            // is dropped.
            handled.set(true);
            finalCallback.onError(new MimsServiceException(e));
        }
    }
}
