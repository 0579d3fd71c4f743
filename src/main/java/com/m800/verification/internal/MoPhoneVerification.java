/*
 * Runs a mobile-originated call verification: once the server accepts the request, it fetches an
 * access number, dials it, waits for the dialed state and reports the call back to the server.
 * onInvokeResponse turns on phone-state listening and creates the latch that onPhoneStateChanged
 * releases on the first DIALED event, and onCodeRequested blocks on that latch. The dialed number
 * is kept in a field so that success in onResultResponse and failure in notifyError can both
 * remove it from the call log when writing is allowed.
 */
package com.m800.verification.internal;

import com.m800.verification.M800CountryCode;
import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationType;
import com.m800.verification.R;
import com.m800.verification.internal.callback.VerificationTypeListener;
import com.m800.verification.internal.exception.HttpRequestException;
import com.m800.verification.internal.exception.VerificationException;
import com.m800.verification.internal.service.VerificationService;
import com.m800.verification.internal.service.response.AccessNumberResponse;
import com.m800.verification.internal.service.response.CoreInvokeResponse;
import com.m800.verification.internal.service.response.CoreResultResponse;
import com.m800.verification.internal.service.response.InvokeResponse;
import com.m800.verification.internal.util.StringUtils;
import com.m800.verification.internal.util.phone.PhoneNumberMatcher;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MoPhoneVerification extends PhoneVerification implements PhoneVerification.PhoneStateListener2 {
    private CallRequirementChecker simCardChecker = new CallRequirementChecker(this);

    /**
     * Time of the first DIALED event in epoch milliseconds; it stays 0 on a fresh instance if that
     * event is never seen.
     */
    private long dialedTimestamp;
    private CountDownLatch callLatch;
    private String accessNumber;
    private PhoneState phoneState;

    public MoPhoneVerification(M800CountryCode code, String phoneNumber, VerificationService service, PhoneController phoneController,
                               SessionToken token, M800VerificationConfiguration configuration, PhoneNumberMatcher matcher,
                               VerificationComponents components, VerificationTypeListener listener) {
        super(M800VerificationType.MO, code, phoneNumber, service, phoneController, token, configuration, matcher, components, listener);
    }

    /**
     * String.matches needs the whole value to be at least five ASCII digits: "12345" passes, while
     * "1234" and "+12345" fail.
     */
    private static boolean isValidAccessNumber(String accessNumber) {
        return accessNumber.matches("\\d{5,}");
    }

    @Override
    protected void notifyError(int code, String reason) {
        // When the call log may be written, the entry for the dialed access number is removed from
        // it on failure too.
        if (phoneInterface.canWriteCallLog()) {
            phoneInterface.clearCallLog(accessNumber);
        }

        super.notifyError(code, reason);
    }

    @Override
    public void onPhoneStateChanged(PhoneState state, String destination) {
        phoneState = state;
        // Only the first DIALED after onInvokeResponse counts; later events find the count at zero
        // and leave the timestamp alone, and events before it find no latch.
        if (state == PhoneState.DIALED && callLatch != null && callLatch.getCount() > 0) {
            dialedTimestamp = new Date().getTime();
            callLatch.countDown();
        }
    }

    @Override
    protected void onInvokeResponse(CoreInvokeResponse response) {
        super.onInvokeResponse(response);
        phoneInterface.setPhoneStateListening(true);
        phoneInterface.addStateListener(this);
        callLatch = new CountDownLatch(1);
    }

    private boolean awaitDialedTimedOut() throws InterruptedException {
        long outGoingTimeout = configuration.getMoOutGoingTimeout();
        // True when the configured number of milliseconds passes before a DIALED event releases
        // the latch.
        return !callLatch.await(outGoingTimeout, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onResultResponse(CoreResultResponse response) {
        super.onResultResponse(response);

        if (phoneInterface.canWriteCallLog()) {
            phoneInterface.clearCallLog(accessNumber);
        }
    }

    @Override
    protected void onCodeRequested(InvokeResponse response, String authorizationToken, String serviceUrl) throws
            VerificationException, InterruptedException {

        super.onCodeRequested(response, authorizationToken, serviceUrl);

        // If the server does not report the request as in process, no number is fetched or dialed
        // and error 162 is raised.
        if (!response.requestInProcess) {
            throw new VerificationException(162, R.string.connection_error);
        }

        /*
        Get Access Number
         */
        VerificationService.AccessNumberRequest numberRequest = new VerificationService.AccessNumberRequest();
        numberRequest.countryCode = countryCode.getCountryCode();
        numberRequest.isRoaming = phoneInterface.isNetworkRoaming();
        numberRequest.serviceUrl = serviceUrl;
        AccessNumberResponse numberResponse;
        try {
            numberResponse = service.requestAccessNumber(numberRequest);
        } catch (IOException | HttpRequestException e) {
            // Network and HTTP failures map to the same error 151 as an empty answer, so callers
            // see one code for any failed lookup.
            throw new VerificationException(151, R.string.cannot_get_access_number);
        }

        if (numberResponse == null || StringUtils.isNullOrEmpty(numberResponse.accessNumber)) {
            throw new VerificationException(151, R.string.cannot_get_access_number);
        }

        if (!isValidAccessNumber(numberResponse.accessNumber)) {
            throw new VerificationException(167, R.string.invalid_access_number);
        }

        String finalAccessNumber;
        finalAccessNumber = numberResponse.accessNumber;
        // Stored before dialing so that call log cleanup on a later failure or on success targets
        // this number.
        accessNumber = finalAccessNumber;

        /*
         * check that a call can be made
         */
        if (!phoneInterface.canHandleCall()) {
            throw new VerificationException(152, R.string.cannot_make_mooutgoingcall);
        }
        if (phoneInterface.isCallActive()) {
            throw new VerificationException(152, R.string.cannot_make_mooutgoingcall);
        }

        /*
         * dial phone
         */
        phoneInterface.dialNumber(finalAccessNumber);
        // A timeout alone is not fatal: if a call is active anyway it is ended and the flow goes
        // on, with dialedTimestamp keeping its earlier value; only with no active call does it
        // fail with 152.
        if (awaitDialedTimedOut()) {
            if (!phoneInterface.isCallActive()) {
                throw new VerificationException(152, R.string.cannot_make_mooutgoingcall);
            }
            phoneInterface.endCall();
        }

        // Listening stops once the dial phase is over, whether or not DIALED arrived.
        phoneInterface.setPhoneStateListening(false);

        /*
        notify server that call has been made
         */
        VerificationService.NotifyRetryRequest retryRequest = new VerificationService.NotifyRetryRequest();
        retryRequest.authorizationToken = authorizationToken;
        // The server gets the numeric calling code here, not the country code sent with the access
        // number request.
        retryRequest.countryCode = String.valueOf(countryCode.getCallCode());
        retryRequest.callerNumber = finalAccessNumber;
        retryRequest.phoneNumber = phoneNumber;
        retryRequest.requestId = response.requestId;
        retryRequest.serviceUrl = serviceUrl;
        retryRequest.callTimestamp = dialedTimestamp;
        // A null reply from notifyRetry fails the verification with 165.
        if (service.notifyRetry(retryRequest) == null) {
            throw new VerificationException(165, R.string.invalid_response);
        }
    }

    @Override
    protected boolean checkPermissions() {
        if (!super.checkPermissions()) {
            return false;
        }

        if (!simCardChecker.checkPermissions()) {
            return false;
        }

        // After the shared checks, a device with more than one active SIM is rejected with error
        // 104.
        if (phoneInterface.hasMultipleActiveSims()) {
            notifyErrorCode(104, R.string.dual_sim_not_available);
            return false;
        }

        return true;
    }
}
