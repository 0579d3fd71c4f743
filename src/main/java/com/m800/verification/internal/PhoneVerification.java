package com.m800.verification.internal;

import com.m800.verification.M800CountryCode;
import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.M800VerificationType;
import com.m800.verification.R;
import com.m800.verification.internal.callback.VerificationTypeListener;
import com.m800.verification.internal.exception.VerificationException;
import com.m800.verification.internal.service.VerificationService;
import com.m800.verification.internal.service.response.CoreInvokeResponse;
import com.m800.verification.internal.service.response.CoreResultResponse;
import com.m800.verification.internal.service.response.InvokeResponse;
import com.m800.verification.internal.util.StringUtils;
import com.m800.verification.internal.util.phone.PhoneNumberMatcher;

import java.util.Locale;

/**
 * One verification of a phone number against the verification server. doVerification runs the
 * three steps every method shares: the core invoke (which names the service URL and
 * authorization token for this request), the method's own invoke, handed to onCodeRequested for
 * the method's work, and the core result. A verified number is reported with the core request
 * id, which signup takes as the validation request id.
 */
public abstract class PhoneVerification extends VerificationTask {

    private static final String TAG = "PhoneVerification";

    private final M800VerificationType type;

    protected final M800CountryCode countryCode;

    protected final String phoneNumber;

    protected final VerificationService service;

    protected final PhoneController phoneInterface;

    private final PhoneNumberMatcher phoneNumberMatcher;

    private final VerificationTypeListener listener;

    private String coreRequestId;

    public PhoneVerification(M800VerificationType type, M800CountryCode code, String phoneNumber,
                             VerificationService service, PhoneController phoneController, SessionToken token,
                             M800VerificationConfiguration configuration, PhoneNumberMatcher matcher,
                             VerificationComponents components, VerificationTypeListener listener) {
        super(token, configuration, components, listener);
        this.type = type;
        this.countryCode = code;
        this.phoneNumber = phoneNumber;
        this.service = service;
        this.phoneInterface = phoneController;
        this.phoneNumberMatcher = matcher;
        this.listener = listener;
    }

    @Override
    protected M800VerificationType getType() {
        return type;
    }

    /**
     * The number must suit its country (106); a country without a calling code fails with 107.
     */
    @Override
    protected boolean checkPermissions() {
        if (!super.checkPermissions()) {
            return false;
        }

        if (countryCode.getCallCode() <= 0) {
            notifyErrorCode(107, R.string.invalid_country_call_code);
            return false;
        }

        if (!phoneNumberMatcher.matches(countryCode.getCallCode(), phoneNumber)) {
            notifyErrorCode(106, R.string.phone_number_length_invalid);
            return false;
        }

        return true;
    }

    @Override
    protected void doVerification() throws VerificationException, InterruptedException {
        onStarted();

        OperatorInfo operatorInfo = phoneInterface.getOperatorInfo();

        VerificationService.VerificationRequest coreRequest = new VerificationService.VerificationRequest();
        fillBaseRequest(coreRequest, operatorInfo);

        CoreInvokeResponse coreResponse = service.invokeCore(coreRequest);
        if (coreResponse == null || StringUtils.isNullOrEmpty(coreResponse.serviceUrl)
                || StringUtils.isNullOrEmpty(coreResponse.authorizationToken)) {
            throw new VerificationException(161, R.string.invalid_response);
        }
        coreRequestId = coreResponse.requestId;
        onInvokeResponse(coreResponse);

        VerificationService.InvokeRequest invokeRequest = new VerificationService.InvokeRequest();
        fillBaseRequest(invokeRequest, operatorInfo);
        invokeRequest.authorizationToken = coreResponse.authorizationToken;
        invokeRequest.language = Locale.getDefault().getLanguage();
        invokeRequest.flowType = type.mode;
        invokeRequest.serviceUrl = coreResponse.serviceUrl;

        InvokeResponse invokeResponse = service.invokeVerification(invokeRequest);
        if (invokeResponse == null) {
            throw new VerificationException(162, R.string.invalid_response);
        }
        onCodeRequested(invokeResponse, coreResponse.authorizationToken, coreResponse.serviceUrl);

        VerificationService.CoreResultRequest resultRequest = new VerificationService.CoreResultRequest();
        resultRequest.requestId = coreResponse.requestId;
        resultRequest.authorizationToken = coreResponse.authorizationToken;

        CoreResultResponse resultResponse = service.checkCoreResult(resultRequest);
        if (resultResponse == null) {
            throw new VerificationException(165, R.string.invalid_response);
        }
        onResultResponse(resultResponse);
    }

    protected void fillBaseRequest(VerificationService.VerificationRequest request, OperatorInfo operatorInfo) {
        request.method = type.mode;
        request.requestId = tokenSource.getToken();
        request.countryCode = countryCode;
        request.phoneNumber = phoneNumber;
        request.deviceId = phoneInterface.getDeviceId();
        request.operatorInfo = operatorInfo;
        request.subscriberId = operatorInfo.getSubscriberId();
        request.bundleIdentifier = session.getValue();
    }

    protected void onInvokeResponse(CoreInvokeResponse response) {
        logger.debug(TAG, "core invoke " + response.requestId);
    }

    /**
     * The method's own invoke has been answered. authorizationToken and serviceUrl are this
     * request's, as the notify and confirm calls take them.
     */
    protected void onCodeRequested(InvokeResponse response, String authorizationToken, String serviceUrl)
            throws VerificationException, InterruptedException {
        logger.debug(TAG, "invoke " + response.requestId + " inProcess:" + response.requestInProcess);
    }

    /**
     * A verified number is reported with the core request id; anything else is error 160 with the
     * server's reason.
     */
    protected void onResultResponse(CoreResultResponse response) {
        if (response.result) {
            final String requestId = coreRequestId;
            runOnCallbackThread(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(getType(), requestId);
                }
            });
        } else {
            notifyError(160, response.failureReason);
        }
    }

    public enum PhoneState {
        IDLE,
        DIALED,
        INCOMING,
        END
    }

    public interface PhoneStateListener2 {
        void onPhoneStateChanged(PhoneState state, String number);
    }

    /**
     * The device's telephony as the call-based methods use it.
     */
    public interface PhoneController {

        OperatorInfo getOperatorInfo();

        String getDeviceId();

        boolean hasAnySimReady();

        boolean hasNetworkOperator();

        /**
         * @return true when more than one SIM is active, so the outgoing call's line is not known.
         */
        boolean hasMultipleActiveSims();

        boolean isNetworkRoaming();

        boolean canHandleCall();

        boolean isCallActive();

        void dialNumber(String number);

        void endCall();

        /**
         * @return true when the verification call may be removed from the call log.
         */
        boolean canWriteCallLog();

        void clearCallLog(String number);

        void setPhoneStateListening(boolean listening);

        void addStateListener(PhoneStateListener2 listener);
    }

    /**
     * Home (SIM) and current (network) operator codes, each MCC followed by MNC, and the
     * subscriber id.
     */
    public static class OperatorInfo {
        private final String simOperator;
        private final String networkOperator;
        private final String subscriberId;

        public OperatorInfo(String simOperator, String networkOperator, String subscriberId) {
            this.simOperator = simOperator == null ? "" : simOperator;
            this.networkOperator = networkOperator == null ? "" : networkOperator;
            this.subscriberId = subscriberId;
        }

        public String getSimMcc() {
            return mcc(simOperator);
        }

        public String getSimMnc() {
            return mnc(simOperator);
        }

        public String getNetworkMcc() {
            return mcc(networkOperator);
        }

        public String getNetworkMnc() {
            return mnc(networkOperator);
        }

        public String getSubscriberId() {
            return subscriberId;
        }

        private static String mcc(String operator) {
            return operator.length() >= 3 ? operator.substring(0, 3) : "";
        }

        private static String mnc(String operator) {
            return operator.length() > 3 ? operator.substring(3) : "";
        }
    }
}
