/*
 * Sends signed JSON POST requests and decodes typed replies. sendRequest queues the work on the IO
 * executor, and executeWithRetry tries each configured base URL in turn. postJson serializes the
 * body, stamps MD5, date and nonce headers, and builds a Basic authorization from an HMAC
 * signature. toHttpResult maps the status and body into an HttpResult, which is either a parsed
 * value, a local error, or a server error code with its parsed error body. The callback then gets
 * onSuccess only for a parsed 200 reply and onError in every other case.
 */
package com.elvavo.connect.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.connect.HttpRequestManager;
import com.elvavo.connect.ElvavoHttpUrlConnection;
import com.elvavo.connect.ElvavoHttpUrlConnectionBuilder;
import com.elvavo.json.ElvavoJson;
import com.elvavo.management.messages.http.MUMSHttpErrorResponse;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class HttpRequestManagerImpl implements HttpRequestManager {
    private static final String logTag = HttpRequestManagerImpl.class.getSimpleName();

    /**
     * One formatter shared by all instances, always producing English day and month names in GMT
     * for the X-M-Date header.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private final String applicationKey;
    private final String developerKey;
    private final String deviceId;
    private final int readTimeout;
    private final int connectTimeout;

    private final List<String> baseUrls;

    /**
     * When set, buildUrl reads from fallbackUrls instead of baseUrls.
     */
    private boolean useFallbackUrls = false;
    private List<String> fallbackUrls;

    HttpRequestManagerImpl(ElvavoConnectConfiguration configuration) {
        this.applicationKey = configuration.getApplicationKey();
        this.developerKey = configuration.getDeveloperKey();
        this.deviceId = configuration.getUniqueIdentifier();
        this.readTimeout = configuration.getResponseTimeout();
        this.connectTimeout = configuration.getSocketTimeout();
        // A copy of the configured hosts, or null when none are configured. In that case every
        // request ends as an invalid-URL error.
        this.baseUrls = configuration.getServerHosts() == null ? null : new ArrayList<>(Arrays.asList(configuration.getServerHosts()));
    }

    @Override
    public <T> void sendRequest(final Context context,
                                final RequestMethod method,
                                final String path,
                                final Object requestBody,
                                final Class<T> responseType,
                                final Callback<T> callback)
    {
        // The request runs off the caller's thread, and the callback is invoked on the executor's
        // thread.
        ElvavoServiceExecutor.submitIO(new Runnable() {
            @Override
            public void run() {
                HttpResult<T> httpResult = executeWithRetry(
                        context,
                        method,
                        path,
                        requestBody,
                        responseType);

                // With no callback, the request is still sent and the result is dropped.
                if (callback == null)
                    return;

                // NO_ERROR covers both a parsed 200 reply and a server error reply, so value tells
                // them apart.
                if (httpResult.error == ElvavoError.NO_ERROR) {

                    //HTTP Status Code is 200
                    if (httpResult.value != null) {
                        callback.onSuccess(httpResult.value);
                    }

                    //Any HTTP Status Code other than 200
                    else {
                        // The server's own error code and parsed error body.
                        callback.onError(httpResult.errorCode, httpResult.errorResponse);
                    }
                } else {
                    // Local failures pass the ElvavoError code with no error body.
                    callback.onError(httpResult.error.getCode(), null);
                }
            }
        });
    }

    private <T> HttpResult<T> executeWithRetry(Context context,
                                               RequestMethod method,
                                               String path,
                                               Object requestBody,
                                               Class<T> responseType) {
        // Checked once, before any host is tried.
        if(!isNetworkAvailable(context)){
            return new HttpResult<>(ElvavoError.NETWORK_NOT_AVAILABLE);
        }

        boolean responseReceived = false;
        int hostIndex = 0;
        HttpResult<T> result = null;

        while (!responseReceived) {
            String urlStr;
            try {
                // Running past the end of the list ends the retries. A null list gives a
                // NullPointerException, which is mapped to an invalid-URL error.
                urlStr = buildUrl(method, path, hostIndex);
            }catch (NullPointerException e) {
                //Base URL list is null
                return new HttpResult<>(ElvavoError.HTTP_INVALID_REQUEST_URL);
            } catch (IndexOutOfBoundsException e) {
                //Retry finished
                if (result == null) {
                    // Reached only if the list was empty, so no request was ever made.
                    result = new HttpResult<>(ElvavoError.HTTP_INVALID_REQUEST_URL);
                }

                return result;
            }

            // Every other failure moves on to the next host. These are a malformed URL, a failed
            // connection, and a reply with unusable content. The last of them is returned once the
            // hosts run out.
            result = postJson(urlStr, requestBody, responseType);

            //Invalid Request, do not retry
            if (result.error == ElvavoError.HTTP_INVALID_REQUEST_CONTENT) {
                // A body that cannot be serialized would fail on every host, so the loop stops at
                // once.
                break;
            }
            //Failed to execute http request, or invalid http response content
            else {
                //Retry with next request URL in list
                hostIndex++;
                responseReceived = false;
            }

            // A server error reply also carries NO_ERROR, so it stops the retries like a success
            // does.
            if (result.error == ElvavoError.NO_ERROR) {
                responseReceived = true;
            }
        }

        return result;
    }

    private <T> HttpResult<T> postJson(String urlStr,
                                       Object requestBody,
                                       Class<T> responseType) {
        ObjectMapper mapper = ElvavoJson.objectMapperWithNonNull();

        String jsonPayload;
        try {
            // Only non-null fields are written.
            jsonPayload = mapper.writeValueAsString(requestBody);
        } catch (JsonProcessingException e) {
            Log.d(logTag, "Failed to serialize request", e);
            return new HttpResult<T>(ElvavoError.HTTP_INVALID_REQUEST_CONTENT);
        }

        Log.i(logTag, "<Post> url: " + urlStr);
        Log.i(logTag, "<Post> body: " + jsonPayload);

        URL url;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            Log.d(logTag, "Invalid url", e);
            return new HttpResult<T>(ElvavoError.HTTP_INVALID_REQUEST_URL);
        }

        // One clock reading feeds both the date header and the nonce, so they always describe the
        // same instant.
        long date = System.currentTimeMillis();
        String bodyMd5 = md5Hex(jsonPayload);
        String dateStr = formatDate(date);
        String nonce = toTimestampString(date);

        ElvavoHttpUrlConnection.Response response;
        try {
            // The signature covers the body MD5, the fixed content type, the date text and the
            // nonce, so these headers must match the values passed to createAuthorization.
            response = new ElvavoHttpUrlConnectionBuilder(url, "POST")
                    .setConnectTimeout(connectTimeout)
                    .setReadTimeout(readTimeout)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Content-Md5", bodyMd5)
                    .addHeader("X-M-Nonce", nonce)
                    .addHeader("X-M-Date", dateStr)
                    .addHeader("Authorization", createAuthorization(bodyMd5, dateStr, nonce))
                    .build()
                    .send(jsonPayload);
        } catch (IOException e) {
            Log.d(logTag, "Failed to create connection", e);
            return new HttpResult<T>(ElvavoError.HTTP_EXECUTION_FAILED);
        }

        return toHttpResult(response, responseType);
    }

    private <T> HttpResult<T> toHttpResult(ElvavoHttpUrlConnection.Response response, Class<T> responseType) {
        T responseObj;

        int resultCode = response.getStatusCode();
        String responseBody = response.getBody();
        //Treat an empty response body as "204 No Content"
        if (responseBody == null) {
            resultCode = HttpURLConnection.HTTP_NO_CONTENT;
        }

        Log.i(logTag, "HTTP result code:" + resultCode);
        Log.i(logTag, "HTTP responseBody: " + responseBody);

        ObjectMapper objectMapper = ElvavoJson.objectMapperWithNonNull();

        /*
         * Successful
         */
        if (resultCode == HttpURLConnection.HTTP_OK) {

            //Try to parse response
            try {
                // A body that fails to parse, or parses to null such as the literal null, becomes
                // HTTP_INVALID_RESPONSE_CONTENT.
                responseObj = objectMapper.readValue(responseBody, responseType);
            } catch (IOException e) {
                Log.d(logTag, "Failed to deserialize response", e);
                responseObj = null;
            }

            if (responseObj == null) {
                return new HttpResult<>(ElvavoError.HTTP_INVALID_RESPONSE_CONTENT);
            }

            return new HttpResult<>(responseObj);
        }
        /*
         * Error response
         */
        else {
            MUMSHttpErrorResponse errorResponse = null;
            if (responseBody != null) {
                try {
                    errorResponse = objectMapper.readValue(responseBody, MUMSHttpErrorResponse.class);
                } catch (IOException e) {
                    Log.d(logTag, "Failed to deserialize error response", e);
                }
            }

            // A non-200 status without a parseable error object counts as invalid content. That
            // makes executeWithRetry try the next host.
            if (errorResponse == null || errorResponse.getError() == null) {
                return new HttpResult<>(ElvavoError.HTTP_INVALID_RESPONSE_CONTENT);
            }

            // Stored with error NO_ERROR and a null value. This is how sendRequest recognizes a
            // server-reported error.
            return new HttpResult<>(errorResponse.getError().getCode(), errorResponse);
        }
    }

    private boolean isNetworkAvailable(Context androidContext){
        // A null context skips the check and counts as available.
        if(androidContext != null){
            ConnectivityManager connectivityManager = (ConnectivityManager) androidContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // if no network is available networkInfo will be null
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || ! networkInfo.isConnected()) {
                return false;
            }
        }
        return true;
    }

    /*
     * Helper
     */
    private String buildUrl(RequestMethod method,
                            String path,
                            int hostIndex)
        throws IndexOutOfBoundsException, NullPointerException
    {
        //Try to get fully qualified URL from list
        List<String> baseUrlList;
        if (useFallbackUrls) {
            baseUrlList = fallbackUrls;
        } else {
            baseUrlList = baseUrls;
        }

        // The base URL, method name and path are joined with no separator added, so each piece
        // must carry its own slashes. An empty or null path adds nothing.
        StringBuilder urlBuilder = new StringBuilder(baseUrlList.get(hostIndex));
        urlBuilder.append(method.getMethodName());

        if (!TextUtils.isEmpty(path))
            urlBuilder.append(path);

        return urlBuilder.toString();
    }

    private String createAuthorization(String md5, String dateStr, String nonce) {
        // The device identifier fills the applicationId line of the signed payload.
        String signature = HMACSHA256Signer.sign(
                developerKey,
                deviceId,
                md5,
                "application/json",
                dateStr,
                nonce);

        Log.i(logTag,"signature: " + signature);

        // The HMAC key is developerKey. The Basic credentials are applicationKey paired with the
        // signature.
        return basicAuth(applicationKey, signature);
    }

    private String md5Hex(String source) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(source.getBytes());
            byte[] bytes = md5.digest();
            StringBuilder hash = new StringBuilder();
            for (byte b : bytes) {
                String hex = Integer.toHexString(0xFF & b);
                hash.append(hex);
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.w(logTag, "Failed to generate MD5", e);
            return "";
        }
    }

    private String formatDate(long timeInMillis) {
        return dateFormat.format(new Date(timeInMillis));
    }

    /**
     * Milliseconds since the epoch as decimal text, used as the X-M-Nonce value.
     */
    private String toTimestampString(long timeInMillis) {
        return String.valueOf(timeInMillis);
    }

    private String basicAuth(String user, String password) {
        try {
            String credentials = user + ":" + password;
            // Standard Basic scheme: "user:password" encoded as ISO-8859-1 and then as Base64 on
            // one line. The signature contains only hex digits, so the password part is plain
            // ASCII.
            return "Basic " + Base64.encodeToString(credentials.getBytes("ISO-8859-1"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError();
        }
    }

    /*
     * Nested classes
     */

    private static class HttpResult<T> {

        private final ElvavoError error;
        private final T value;
        /**
         * -1 unless the server's error reply supplied a code.
         */
        private final long errorCode;
        private final MUMSHttpErrorResponse errorResponse;

        private HttpResult(T value) {
            this.error = ElvavoError.NO_ERROR;
            this.value = value;
            this.errorCode = -1;
            this.errorResponse = null;
        }

        private HttpResult(ElvavoError error) {
            this.error = error;
            this.value = null;
            this.errorCode = -1;
            this.errorResponse = null;
        }

        /**
         * Marks a reply the server answered with an error body, as distinct from a local failure.
         */
        private HttpResult(long errorCode, MUMSHttpErrorResponse errorResponse) {
            this.error = ElvavoError.NO_ERROR;
            this.value = null;
            this.errorCode = errorCode;
            this.errorResponse = errorResponse;
        }

    }

}
