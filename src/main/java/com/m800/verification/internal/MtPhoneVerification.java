/*
 * Runs a mobile-terminated call verification: once the server accepts the request, it waits for an
 * incoming call, reports the caller to the server, hangs up, waits for the call to end and then
 * reports the call start time. onInvokeResponse registers this object for phone-state events and
 * creates two one-shot latches; onPhoneStateChanged releases them on the first INCOMING and the
 * first END event, and onCodeRequested blocks on each in turn.
 */
package com.m800.verification.internal;

import com.m800.verification.M800CountryCode;
import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationType;
import com.m800.verification.R;
import com.m800.verification.internal.callback.VerificationTypeListener;
import com.m800.verification.internal.exception.VerificationException;
import com.m800.verification.internal.service.VerificationService;
import com.m800.verification.internal.service.response.CoreInvokeResponse;
import com.m800.verification.internal.service.response.InvokeResponse;
import com.m800.verification.internal.util.phone.PhoneNumberMatcher;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MtPhoneVerification extends PhoneVerification implements PhoneVerification.PhoneStateListener2 {
    private CallRequirementChecker simCardChecker = new CallRequirementChecker(this);

    private String callerNumber;
    private long callStartTime;
    private PhoneState phoneState;

    private CountDownLatch incomingLatch;
    private CountDownLatch endLatch;

    public MtPhoneVerification(M800CountryCode code, String phoneNumber, VerificationService service, PhoneController phoneController,
            SessionToken token, M800VerificationConfiguration configuration, PhoneNumberMatcher matcher,
            VerificationComponents components, VerificationTypeListener listener) {
        super(M800VerificationType.MT, code, phoneNumber, service, phoneController, token, configuration, matcher, components, listener);
    }

    @Override
    public void onPhoneStateChanged(PhoneState state, String currentNumber) {
        phoneState = state;
        // Only the first INCOMING counts: it records the arrival time in epoch milliseconds and
        // the reported number, both sent to the server later.
        if (state == PhoneState.INCOMING && incomingLatch != null && incomingLatch.getCount() > 0) {
            callStartTime = new Date().getTime();
            callerNumber = currentNumber;
            incomingLatch.countDown();
        } else if (state == PhoneState.END && endLatch != null && endLatch.getCount() > 0) {
            // Listening is turned off before the wait in onCodeRequested is released.
            phoneInterface.setPhoneStateListening(false);
            endLatch.countDown();
        }
    }

    @Override
    protected void notifyError(int code, String reason) {
        super.notifyError(code, reason);
    }

    @Override
    protected void onInvokeResponse(CoreInvokeResponse response) {
        super.onInvokeResponse(response);
        phoneInterface.setPhoneStateListening(true);
        phoneInterface.addStateListener(this);
        incomingLatch = new CountDownLatch(1);
        endLatch = new CountDownLatch(1);
    }

    private boolean awaitIncomingTimedOut() throws InterruptedException {
        long timeout = configuration.getMtIncomingCallTimeout();
        return !incomingLatch.await(timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Both waits use the same configured timeout, so the two phases together can block up to twice
     * that value, for example 60000 ms for a 30000 ms setting.
     */
    private boolean awaitEndTimedOut() throws InterruptedException {
        long timeout = configuration.getMtIncomingCallTimeout();
        return !endLatch.await(timeout, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onCodeRequested(InvokeResponse response, String authorizationToken, String serviceUrl) throws
            VerificationException, InterruptedException {

        super.onCodeRequested(response, authorizationToken, serviceUrl);

        if (!response.requestInProcess) {
            throw new VerificationException(162, R.string.connection_error);
        }

        // No incoming call within the timeout fails with error 157 before anything is sent to the
        // server.
        if (awaitIncomingTimedOut()) {
            throw new VerificationException(157, R.string.mt_call_timeout);
        }

        VerificationService.NotifyBaseRequest statusRequest = new VerificationService.NotifyBaseRequest();
        statusRequest.authorizationToken = authorizationToken;
        statusRequest.countryCode = String.valueOf(countryCode.getCallCode());
        statusRequest.callerNumber = callerNumber;
        statusRequest.phoneNumber = phoneNumber;
        statusRequest.requestId = response.requestId;
        statusRequest.serviceUrl = serviceUrl;
        // The caller number is reported before the call is ended; a null reply fails with 163.
        if (service.notifyStatus(statusRequest) == null) {
            throw new VerificationException(163, R.string.connection_error);
        }

        // The call is ended here, and the END event it should produce releases endLatch and stops
        // listening.
        phoneInterface.endCall();

        if (awaitEndTimedOut()) {
            throw new VerificationException(157, R.string.mt_call_timeout);
        }

        VerificationService.NotifyTimedRequest timedRequest = new VerificationService.NotifyTimedRequest();
        timedRequest.authorizationToken = authorizationToken;
        timedRequest.countryCode = String.valueOf(countryCode.getCallCode());
        timedRequest.callerNumber = callerNumber;
        timedRequest.phoneNumber = phoneNumber;
        timedRequest.requestId = response.requestId;
        timedRequest.serviceUrl = serviceUrl;
        // The timestamp is the INCOMING arrival time captured in onPhoneStateChanged.
        timedRequest.callTimestamp = callStartTime;

        if (service.notifyTimed(timedRequest) == null) {
            throw new VerificationException(163, R.string.connection_error);
        }
    }

    @Override
    protected boolean checkPermissions() {
        if (!super.checkPermissions()) {
            return false;
        }

        // Unlike the mobile-originated flow, no check for multiple active SIMs follows.
        if (!simCardChecker.checkPermissions()) {
            return false;
        }

        return true;
    }
}
