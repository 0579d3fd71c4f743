/*
 * Builds signed HTTP calls for the phone-verification flow: fetching an access number, invoking
 * core and regular verification, reporting call outcomes and confirming a two-factor code. Each
 * public method fills a small field-only body class, serializes it with the request helper and
 * passes it to buildPostRequest, or builds query parameters for buildGetRequest; both sign with
 * the app secret and add matching headers. Core invoke and core result go to the HostSelector's
 * current host, while every other call goes to the serviceUrl carried by its request. configure
 * must run before any call, and setEnvironment before the two core calls.
 */
package com.m800.verification.internal.service;

import android.os.Build;

import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.internal.HostSelector;
import com.m800.verification.internal.PhoneVerification;
import com.m800.verification.internal.network.GetRequest;
import com.m800.verification.internal.network.HttpRequestManager;
import com.m800.verification.internal.network.PostRequest;
import com.m800.verification.internal.service.response.AccessNumberResponse;
import com.m800.verification.internal.service.response.CoreInvokeResponse;
import com.m800.verification.internal.service.response.CoreResultResponse;
import com.m800.verification.internal.service.response.InvokeResponse;
import com.m800.verification.internal.service.response.NotifyResponse;
import com.m800.verification.internal.service.response.TwoFactorMethodConfirmationResponse;
import com.m800.verification.internal.util.AbstractLogger;
import com.m800.verification.internal.util.RequestSigner;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP service for calling phone number verification APIs.
 */
public class PhoneVerificationServiceImpl implements VerificationService {
    private M800VerificationConfiguration configuration;
    private HostSelector environment;
    private HttpRequestManager httpManager;
    private RequestHelper requestHelper;
    private RequestSigner signatureGenerator;

    private AbstractLogger logger;

    private static String postMethod = "POST";
    private static String getMethod = "GET";

    /*
     * SDK version for header of Invoke & CoreInvoke
     */
    private static final String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);

    /**
     * Formats the Authorization value from the configured application key, for example M800IVS
     * key="k", nonce="n", signature="s".
     */
    private String buildAuthorization(String nonce, String signature) {
        return String.format(
                "%s key=\"%s\", nonce=\"%s\", signature=\"%s\"",
                "M800IVS",
                configuration.getApplicationKey(),
                nonce,
                signature
        );
    }


    /**
     * Query parameters go on the request but not into the signed string: only the URI path of host
     * + path is signed, with empty MD5 and content type since a GET has no body.
     */
    private GetRequest buildGetRequest(
            String host, String path, Map<String, String> queryParams, long now) {
        String fullUrl = host + path;
        GetRequest request = new GetRequest(fullUrl);
        for (String key : queryParams.keySet())
            request.addQueryParam(key, queryParams.get(key));

        URI fullUri;
        try {
            // Parsing only extracts the path for signing; a malformed URL becomes an unchecked
            // IllegalArgumentException before any network call.
            fullUri = new URI(fullUrl);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }

        String nonce = requestHelper.nonce(now);
        String dateStr = requestHelper.formatDate(now);
        String signature = signatureGenerator.sign(
                configuration.getAppSecret(), getMethod, fullUri.getPath(), "", "", dateStr, nonce);


        // Add common headers
        request.addHeader("Accept", "application/json");
        request.addHeader("Content-Type", "application/json");
        request.addHeader("Authorization", buildAuthorization(nonce, signature));
        request.addHeader("X-M-Date", dateStr);
        return request;
    }

    /**
     * The POST counterpart: the body's MD5, and the date and nonce from one timestamp, are signed
     * with the URI path and JSON content type, then sent as headers. The nonce reaches the server
     * only inside the Authorization header.
     */
    private PostRequest buildPostRequest(
            String host, String path, String body, long now) {
        String contentMd5 = requestHelper.contentMd5(body);
        String dateStr = requestHelper.formatDate(now);
        String nonce = requestHelper.nonce(now);

        String fullUrl = host + path;
        PostRequest request = new PostRequest(fullUrl);
        request.setBody(body);

        URI fullUri;
        try {
            fullUri = new URI(fullUrl);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }

        // The signed path comes from URI.getPath(), so it keeps the leading '/' and any path
        // segments of the base URL, for example /base/notify when the base URL's path is /base/.
        String signature = signatureGenerator.sign(
                configuration.getAppSecret(), postMethod, fullUri.getPath(),
                contentMd5, "application/json", dateStr, nonce);

        // Add common headers
        request.addHeader("Accept", "application/json");
        request.addHeader("Content-Type", "application/json");
        request.addHeader("Authorization", buildAuthorization(nonce, signature));
        request.addHeader("Content-Md5", contentMd5);
        request.addHeader("X-M-Date", dateStr);
        request.addHeader("Connection", "Keep-Alive");
        request.addHeader("User-Agent", "Java/1.7.0_05");
        return request;
    }

    /**
     * The logger is taken from the request helper rather than passed in, and configuration and
     * environment stay null until configure and setEnvironment are called.
     */
    public PhoneVerificationServiceImpl(HttpRequestManager httpManager,
                                        RequestHelper requestHelper, RequestSigner signatureGenerator) {
        this.httpManager = httpManager;
        this.requestHelper = requestHelper;
        this.logger = requestHelper.getLogger();
        this.signatureGenerator = signatureGenerator;
    }

    @Override
    public AccessNumberResponse requestAccessNumber(AccessNumberRequest request) {
        Map<String, String> queryParams = new HashMap<>();
        // String.valueOf turns the roaming flag into the text true or false.
        queryParams.put("roaming", String.valueOf(request.isRoaming));
        queryParams.put("applicationKey", configuration.getApplicationKey());

        long nowTime = System.currentTimeMillis();

        // A '/' is appended because the path below is relative, and the country code becomes its
        // last segment; a serviceUrl already ending in '/' would give a double slash in both the
        // URL and the signed path.
        GetRequest httpRequest = buildGetRequest(
                request.serviceUrl + "/",
                "access-number/" + request.countryCode,
                queryParams, nowTime);

        AccessNumberResponse responseObject =
                httpManager.get(httpRequest, AccessNumberResponse.class);
        return responseObject;
    }

    /**
     * Shared body fields for both invoke calls, filled by populateBaseHeaders; the subclasses add
     * fields for their own endpoint.
     */
    private static class BaseInvokeHeaderContent implements Serializable {
        private static final long serialVersionUID = 3836975080682543530L;

        String requestId;
        String countryCode;
        String phoneNumber;
        String mobileOSType;
        String mobileOSVersion;
        String deviceId;
        String applicationKey;
        String developerKey;
        String timestamp;
        String homeMnc;
        String homeMcc;
        String currentMnc;
        String currentMcc;
        String cellularSubscriberId;
        String verificationSdkVersion;
    }

    /**
     * Adds the core-invoke fields: the call method, the helper's hardware identifier and the
     * bundle identifier.
     */
    private static class CoreInvokeHeaderContent extends BaseInvokeHeaderContent implements Serializable {
        private static final long serialVersionUID = -4942814885752482893L;

        String method;
        String hardwareIdentifier;
        String bundleIdentifier;
    }


    @Override
    public CoreInvokeResponse invokeCore(VerificationRequest request) {

        // One timestamp feeds the body's timestamp field and the signing date and nonce, so they
        // all agree.
        long now = System.currentTimeMillis();

        CoreInvokeHeaderContent header = new CoreInvokeHeaderContent();
        header.method = request.method;
        header.hardwareIdentifier = requestHelper.getHardwareIdentifier();
        header.bundleIdentifier = request.bundleIdentifier;

        populateBaseHeaders(header, now, request);

        // Resolves to v1.0/verification-core/invoke on the HostSelector's current host, unlike
        // invokeVerification, which posts to the request's serviceUrl.
        String path = String.format("v1.0/verification-core/%s", "invoke");

        String body = requestHelper.toJson(header);

        PostRequest httpRequest = buildPostRequest(
                environment.getCurrentHost(), path, body, now);

        return httpManager.post(httpRequest, CoreInvokeResponse.class);
    }

    /**
     * Body for the core result check, carrying only the authorization token and request id.
     */
    private static class CoreVerificationResultContent implements Serializable {
        private static final long serialVersionUID = 6348429061477638334L;

        String authorizationToken;
        String requestId;
    }

    @Override
    public CoreResultResponse checkCoreResult(CoreResultRequest request) {
        CoreVerificationResultContent content = new CoreVerificationResultContent();
        content.authorizationToken = request.authorizationToken;
        content.requestId = request.requestId;

        String path = String.format("v1.0/verification-core/%s", "result");
        String body = requestHelper.toJson(content);
        // No body field needs a timestamp here, so a fresh one is taken inline only for signing.
        PostRequest httpRequest = buildPostRequest(environment.getCurrentHost(), path, body,
                System.currentTimeMillis());
        return httpManager.post(httpRequest, CoreResultResponse.class);
    }

    /**
     * Fills base fields from the request and configuration; mobileOSType is fixed to ANDROID, and
     * mobileOSVersion is the device's API level, captured once at class load.
     */
    private void populateBaseHeaders(
            BaseInvokeHeaderContent header, long now, VerificationRequest request) {
        header.requestId = request.requestId;
        header.countryCode = request.countryCode.getCountryCode();
        header.phoneNumber = "+" + request.countryCode.getCallCode() +   // E.164 format
                request.phoneNumber;
        header.mobileOSType = "ANDROID";
        header.mobileOSVersion = sdkVersion;
        header.deviceId = request.deviceId;
        header.applicationKey = configuration.getApplicationKey();
        header.developerKey = configuration.getDeveloperKey();
        // The timestamp is the epoch milliseconds as decimal text, the same value used for
        // signing.
        header.timestamp = String.valueOf(now);

        // operatorInfo must be non-null, otherwise the next line throws.
        PhoneVerification.OperatorInfo operatorInfo = request.operatorInfo;
        header.homeMnc = operatorInfo.getSimMnc();
        header.homeMcc = operatorInfo.getSimMcc();
        header.currentMnc = operatorInfo.getNetworkMnc();
        header.currentMcc = operatorInfo.getNetworkMcc();
        header.cellularSubscriberId = request.subscriberId;
        header.verificationSdkVersion = "3.4.0.9";
    }

    /**
     * Adds the regular invoke fields: authorization token, language and flow type.
     */
    private static class InvokeHeaderContent extends BaseInvokeHeaderContent implements Serializable {
        private static final long serialVersionUID = -2746442513431997877L;

        String authorizationToken;
        String language;
        String flowType;
    }

    @Override
    public InvokeResponse invokeVerification(InvokeRequest request) {
        long now = System.currentTimeMillis();

        InvokeHeaderContent content = new InvokeHeaderContent();
        content.authorizationToken = request.authorizationToken;
        content.language = request.language;
        content.flowType = request.flowType;

        // InvokeRequest is passed as a VerificationRequest here, so it carries the base fields,
        // including an operatorInfo that must be non-null.
        populateBaseHeaders(content, now, request);

        // Posts to serviceUrl + "/invoke", with the signed path taken from that URL.
        String path = "invoke";
        String body = requestHelper.toJson(content);
        PostRequest httpRequest = buildPostRequest(
                request.serviceUrl + "/", path, body, now);
        return httpManager.post(httpRequest, InvokeResponse.class);
    }

    /**
     * The three notify bodies differ in fields: this one, used by notifyStatus, has no
     * incomingTimestamp, while the call-out and call-end bodies add it.
     */
    private static class NotifyCallIncomingHeaderContent implements Serializable {
        private static final long serialVersionUID = -5273892587540535897L;

        String phoneNumber;
        String authorizationToken;
        String callerIdentity;
        String callAction;
        String timestamp;
        String requestId;
    }

    private static class NotifyCallOutHeaderContent implements Serializable {
        private static final long serialVersionUID = 2646368326241611511L;

        String timestamp;
        String callAction;
        String phoneNumber;
        String authorizationToken;
        String incomingTimestamp;
        String requestId;
        String callerIdentity;
    }

    private static class NotifyCallEndHeaderContent implements Serializable {
        private static final long serialVersionUID = -827138145213024106L;

        String callAction;
        String callerIdentity;
        String requestId;
        String incomingTimestamp;
        String phoneNumber;
        String authorizationToken;
        String timestamp;
    }

    /**
     * Reports to notify2 with the call-end body; callAction is always DECLINED, and
     * incomingTimestamp carries the request's call timestamp as text.
     */
    @Override
    public NotifyResponse notifyTimed(NotifyTimedRequest request) {
        long now = System.currentTimeMillis();

        NotifyCallEndHeaderContent content = new NotifyCallEndHeaderContent();
        content.authorizationToken = request.authorizationToken;
        content.callAction = "DECLINED";
        content.callerIdentity = request.callerNumber;
        // For example, countryCode 852 and phoneNumber 12345678 give "+85212345678".
        content.phoneNumber = "+" + request.countryCode + request.phoneNumber;
        content.timestamp = String.valueOf(now);
        content.incomingTimestamp = String.valueOf(request.callTimestamp);
        content.requestId = request.requestId;

        String body = requestHelper.toJson(content);
        String path = "notify2";

        PostRequest httpRequest = buildPostRequest(
                request.serviceUrl + "/", path, body, now);

        return httpManager.post(httpRequest, NotifyResponse.class);
    }

    /**
     * Same shape as notifyTimed, but posts the call-out body to notifyOut.
     */
    @Override
    public NotifyResponse notifyRetry(NotifyRetryRequest request) {
        long now = System.currentTimeMillis();

        NotifyCallOutHeaderContent content = new NotifyCallOutHeaderContent();
        content.authorizationToken = request.authorizationToken;
        content.callAction = "DECLINED";
        content.callerIdentity = request.callerNumber;
        content.phoneNumber = "+" + request.countryCode + request.phoneNumber;
        content.timestamp = String.valueOf(now);
        content.requestId = request.requestId;
        content.incomingTimestamp = String.valueOf(request.callTimestamp);

        String body = requestHelper.toJson(content);
        String path = "notifyOut";

        PostRequest httpRequest = buildPostRequest(request.serviceUrl + "/", path, body, now);
        return httpManager.post(httpRequest, NotifyResponse.class);
    }

    /**
     * Posts to notify with the incoming-call body; unlike the other two notify calls, it sends no
     * call timestamp.
     */
    @Override
    public NotifyResponse notifyStatus(NotifyBaseRequest request) {
        long now = System.currentTimeMillis();

        NotifyCallIncomingHeaderContent content = new NotifyCallIncomingHeaderContent();
        content.authorizationToken = request.authorizationToken;
        content.callAction = "DECLINED";
        content.callerIdentity = request.callerNumber;
        content.phoneNumber = "+" + request.countryCode + request.phoneNumber;
        content.timestamp = String.valueOf(now);
        content.requestId = request.requestId;

        String body = requestHelper.toJson(content);
        String path = "notify";

        PostRequest httpRequest = buildPostRequest(request.serviceUrl + "/", path, body, now);
        return httpManager.post(httpRequest, NotifyResponse.class);

    }

    /**
     * Body for two-factor confirmation: the code to confirm, with its request id and authorization
     * token.
     */
    private static class ConfirmTwoMethodHeaderContent implements Serializable {
        private static final long serialVersionUID = -5553500210627416203L;

        String requestId;
        String code;
        String authorizationToken;
    }

    @Override
    public TwoFactorMethodConfirmationResponse confirmTwoFactorMethod(
            TwoFactorMethodConfirmationRequest request) {

        ConfirmTwoMethodHeaderContent content = new ConfirmTwoMethodHeaderContent();
        content.authorizationToken = request.authorizationToken;
        content.code = request.code;
        content.requestId = request.requestId;

        // Date.getTime() gives the same epoch milliseconds as the System.currentTimeMillis() calls
        // used elsewhere.
        long now = new Date().getTime();

        String url = "confirm";
        String body = requestHelper.toJson(content);

        // The base URL comes from request.serviceUrl plus "/".
        PostRequest httpRequest = buildPostRequest(request.serviceUrl + "/", url, body, now);
        return httpManager.post(httpRequest, TwoFactorMethodConfirmationResponse.class);

    }

    /**
     * Every request builder reads this configuration for the application key and secret, and
     * populateBaseHeaders also reads the developer key, so it must be set before the first call.
     */
    @Override
    public void configure(M800VerificationConfiguration configuration) {
        this.configuration = configuration;

    }

    /**
     * Only invokeCore and checkCoreResult read the environment; the other calls take their base
     * URL from the request.
     */
    @Override
    public void setEnvironment(HostSelector environment) {
        this.environment = environment;
    }
}
