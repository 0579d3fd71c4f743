package com.m800.verification.internal.service;

import com.m800.verification.M800CountryCode;
import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.internal.exception.HttpRequestException;
import com.m800.verification.internal.PhoneVerification;
import com.m800.verification.internal.HostSelector;
import com.m800.verification.internal.service.response.AccessNumberResponse;
import com.m800.verification.internal.service.response.CoreInvokeResponse;
import com.m800.verification.internal.service.response.CoreResultResponse;
import com.m800.verification.internal.service.response.InvokeResponse;
import com.m800.verification.internal.service.response.NotifyResponse;
import com.m800.verification.internal.service.response.TwoFactorMethodConfirmationResponse;

import java.io.IOException;

/**
 * Contract for the verification server calls. Each method takes one of the plain request holders
 * below and returns a type from the response package.
 */
public interface VerificationService
{
    void configure(M800VerificationConfiguration configuration);

    void setListener(HostSelector listener);

    AccessNumberResponse requestAccessNumber(AccessNumberRequest request) throws IOException, HttpRequestException;

    CoreInvokeResponse invokeCore(VerificationRequest request);

    CoreResultResponse checkCoreResult(CoreResultRequest request);

    InvokeResponse invokeVerification(InvokeRequest request);

    NotifyResponse notifyTimed(NotifyTimedRequest request);

    NotifyResponse notifyRetry(NotifyRetryRequest request);

    NotifyResponse notifyStatus(NotifyBaseRequest request);

    TwoFactorMethodConfirmationResponse confirmTwoFactorMethod(TwoFactorMethodConfirmationRequest aRequest);


    /* Request Entities */

    class AccessNumberRequest
    {
        public String phoneNumber;
        public boolean isRetry;
        public String countryCode;
    }

    /**
     * Same shape as NotifyRetryRequest; only the declared type and the service method used differ.
     */
    class NotifyTimedRequest extends NotifyBaseRequest
    {
        public long elapsedTime;
    }

    class NotifyRetryRequest extends NotifyBaseRequest
    {
        public long elapsedTime;
    }

    class CoreResultRequest
    {
        public String requestId;
        public String method;
    }

    /**
     * Passed directly to notifyStatus and extended by the timed and retry requests, so a field
     * added here reaches all three notify calls.
     */
    class NotifyBaseRequest
    {
        public String requestId;
        public String message;
        public String phoneNumber;
        public String countryCode;
        public String deviceId;
        public String sessionId;
    }

    /**
     * deviceId2, sessionId and locale2 sit beside the inherited deviceId and locale; every
     * InvokeRequest carries both pairs.
     */
    class InvokeRequest extends VerificationRequest
    {
        public String verificationCode;
        public String deviceId2;
        public String sessionId;
        public String locale2;
    }

    /**
     * Used as-is by invokeCore and as the base of InvokeRequest. countryCode and countryCodeEnum
     * are separate fields, and nothing here keeps them in step.
     */
    class VerificationRequest
    {
        public String requestId;
        public String countryCode;
        public M800CountryCode countryCodeEnum;
        public String phoneNumber;
        public String deviceId;
        public PhoneVerification.OperatorInfo verificationMethod;
        public String locale;
        public String clientVersion;
    }

    class TwoFactorMethodConfirmationRequest
    {
        public String phoneNumber;
        public String verificationCode;
        public String requestId;
        public String method;
    }
}
