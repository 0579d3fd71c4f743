/*
 * Calls the QR-code device-linking endpoints on the host chosen by the HostSelector. Only code
 * generation is signed: its JSON body, an MD5 of it, and a date and nonce derived from one
 * timestamp feed the signer, and the results go into headers. Verify and status are plain GET
 * requests with query parameters and no auth headers. setConfiguration and setEnvironment must be
 * called before the requests that read those fields, or a NullPointerException follows.
 */
package com.m800.verification.internal.service;

import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.internal.HostSelector;
import com.m800.verification.internal.network.GetRequest;
import com.m800.verification.internal.network.HttpRequestManager;
import com.m800.verification.internal.network.HttpResponse;
import com.m800.verification.internal.network.PostRequest;
import com.m800.verification.internal.service.response.DeviceCodeGenerateResponse;
import com.m800.verification.internal.service.response.DeviceCodeValidateResponse;
import com.m800.verification.internal.service.response.DeviceCodeValidationStatusResponse;
import com.m800.verification.internal.util.RequestSigner;

import java.io.Serializable;
import java.net.HttpURLConnection;

/**
 * HTTP service for calling multi-device related verification APIs.
 */
public class MultiDeviceVerificationServiceImpl implements MultiDeviceVerificationService {
    private M800VerificationConfiguration configuration;
    private HostSelector environment;
    private HttpRequestManager httpManager;
    private RequestHelper requestHelper;
    private RequestSigner signatureGenerator;

    public MultiDeviceVerificationServiceImpl(
            HttpRequestManager httpManager,
            RequestHelper requestHelper,
            RequestSigner signatureGenerator) {
        this.httpManager = httpManager;
        this.requestHelper = requestHelper;
        this.signatureGenerator = signatureGenerator;
    }

    /**
     * The signed path is the relative path as given, without the host, so the host string must end
     * in '/' for host + path to form the URL. Date and nonce both come from the same now, so the
     * signed values and the headers describe one moment.
     */
    private PostRequest buildSignedPostRequest(String host, String path, String body, long now) {
        PostRequest request = new PostRequest(host + path);
        request.setBody(body);

        String contentMd5 = requestHelper.contentMd5(body);
        String dateStr = requestHelper.formatDate(now);
        String nonce = requestHelper.nonce(now);

        // The headers below repeat the content type, MD5, date and nonce passed here, so a change
        // to one side must be mirrored in the other.
        String signature = signatureGenerator.sign(
                configuration.getAppSecret(), "POST", path, contentMd5, "application/json", dateStr, nonce);

        // Produces, for example, M800IVS key="k", nonce="n", signature="s" when the configured
        // application key is k.
        String authorization = String.format(
                "%s key=\"%s\", nonce=\"%s\", signature=\"%s\"",
                "M800IVS",
                configuration.getApplicationKey(),
                nonce,
                signature
        );

        request.addHeader("Content-Type", "application/json");
        request.addHeader("Content-Md5", contentMd5);
        request.addHeader("X-M-Date", dateStr);
        request.addHeader("X-M-Nonce", nonce);
        request.addHeader("Authorization", authorization);

        return request;
    }

    @Override
    public DeviceCodeGenerateResponse generateDeviceCode() {
        GenerationCodeBody body = new GenerationCodeBody();
        body.applicationKey = configuration.getApplicationKey();

        String bodyJson = requestHelper.toJson(body);
        long now = System.currentTimeMillis();

        PostRequest request = buildSignedPostRequest(
                environment.getCurrentHost(), "v1.0/qr-codes", bodyJson, now);
        return httpManager.post(request, DeviceCodeGenerateResponse.class);
    }


    @Override
    public DeviceCodeValidateResponse verifyDeviceCode(String code, String phoneNumber, String countryCode) {
        // HttpRequestManagerImpl URL-encodes query keys and values when it builds the URL, so raw
        // phone and country values go in here.
        GetRequest request = new GetRequest(environment.getCurrentHost() + "v1.0/qr-codes/verify");
        request.addQueryParam("code", code);
        request.addQueryParam("phone-number", phoneNumber);
        request.addQueryParam("country-code", countryCode);

        DeviceCodeValidateResponse responseObject =
                httpManager.get(request, DeviceCodeValidateResponse.class);

        return responseObject;
    }


    @Override
    public DeviceCodeValidationStatusResponse getDeviceCodeStatus(String code) {
        GetRequest request = new GetRequest(environment.getCurrentHost() + "v1.0/qr-codes/status");
        request.addQueryParam("code", code);

        // With HttpRequestManagerImpl only 200 and 202 return here and other statuses throw, so
        // reaching the final return means status 200.
        HttpResponse<DeviceCodeValidationStatusResponse> response =
                httpManager.getWithResponse(request, DeviceCodeValidationStatusResponse.class);

        if (response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED) {
            // 202 => pending
            return null;
        }

        return response.getData();
    }

    @Override
    public void setConfiguration(M800VerificationConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void setEnvironment(HostSelector environment) {
        this.environment = environment;
    }


    // Request body definition
    private static class GenerationCodeBody implements Serializable {
        private static final long serialVersionUID = 870930159325414378L;

        String applicationKey;
    }
}
