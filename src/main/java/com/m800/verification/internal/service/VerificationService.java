/*
 * Declares the calls a verification backend offers, each taking one request holder and returning a
 * response that Gson maps from JSON, along with the plain request classes those calls take.
 * configure and setEnvironment take the settings object and a HostSelector. The requestId,
 * serviceUrl and authorizationToken carried by CoreInvokeResponse have same-named fields in most
 * of the later requests, such as InvokeRequest, the notify requests and
 * TwoFactorMethodConfirmationRequest.
 */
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

public interface VerificationService
{
    void configure(M800VerificationConfiguration configuration);

    void setEnvironment(HostSelector environment);

    /**
     * This is the only call that declares checked exceptions (IOException and
     * HttpRequestException), so callers must handle both here but not elsewhere.
     */
    AccessNumberResponse requestAccessNumber(AccessNumberRequest request) throws IOException, HttpRequestException;

    CoreInvokeResponse invokeCore(VerificationRequest request);

    CoreResultResponse checkCoreResult(CoreResultRequest request);

    InvokeResponse invokeVerification(InvokeRequest request);

    NotifyResponse notifyTimed(NotifyTimedRequest request);

    NotifyResponse notifyRetry(NotifyRetryRequest request);

    /**
     * Takes the base type, so it also accepts a NotifyTimedRequest or a NotifyRetryRequest.
     */
    NotifyResponse notifyStatus(NotifyBaseRequest request);

    TwoFactorMethodConfirmationResponse confirmTwoFactorMethod(TwoFactorMethodConfirmationRequest aRequest);


    /* Request Entities */

    class AccessNumberRequest
    {
        public String countryCode;
        public boolean isRoaming;
        public String serviceUrl;
    }

    class NotifyTimedRequest extends NotifyBaseRequest
    {
        public long callTimestamp;
    }

    class NotifyRetryRequest extends NotifyBaseRequest
    {
        public long callTimestamp;
    }

    class CoreResultRequest
    {
        public String requestId;
        public String authorizationToken;
    }

    /**
     * Base of both timed and retry notifications. It holds the fields that all three notify calls
     * share.
     */
    class NotifyBaseRequest
    {
        public String authorizationToken;
        public String requestId;
        public String callerNumber;
        public String countryCode;
        public String phoneNumber;
        public String serviceUrl;
    }

    /**
     * The method's own invoke: the core request's fields and the ones the method adds.
     */
    class InvokeRequest extends VerificationRequest
    {
        public String authorizationToken;
        public String serviceUrl;
        public String language;
        public String flowType;
    }

    /**
     * Used as-is by invokeCore and as the base of InvokeRequest.
     */
    class VerificationRequest
    {
        public String method;
        public String requestId;
        /**
         * Unlike the String country codes in the other requests, this one is an M800CountryCode
         * object.
         */
        public M800CountryCode countryCode;
        public String phoneNumber;
        public String deviceId;
        public PhoneVerification.OperatorInfo operatorInfo;
        public String subscriberId;
        public String bundleIdentifier;
    }

    class TwoFactorMethodConfirmationRequest
    {
        public String serviceUrl;
        public String authorizationToken;
        public String requestId;
        public String code;
    }
}
