/*
 * Sends GET and POST requests over HttpURLConnection and turns JSON response bodies into objects
 * with Gson. The public methods build the final URL and pass the method, URL, body and headers to
 * one shared executor, then parse its raw body; getWithResponse also keeps the status code.
 * Connect and read timeouts are plain fields read on each request, so a setter affects only
 * requests started afterwards. Failures leave as unchecked throws of checked exceptions, so
 * callers see none in method signatures.
 */
package com.m800.verification.internal.network;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.m800.verification.internal.exception.ConnectionTimeoutException;
import com.m800.verification.internal.exception.HttpRequestException;
import com.m800.verification.internal.exception.NotFoundException;
import com.m800.verification.internal.util.AbstractLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Default implementation of HttpRequestManager.
 */
public class HttpRequestManagerImpl implements HttpRequestManager {
    private static final String logTag = HttpRequestManagerImpl.class.getSimpleName();

    private AbstractLogger logger;
    /**
     * Both timeouts are in milliseconds and are passed straight to each new connection; zero means
     * an infinite wait under HttpURLConnection's rules.
     */
    private int connectTimeout;
    private int readTimeout;
    private Gson gson;

    /**
     * Constant names double as the HTTP verb strings passed to setRequestMethod.
     */
    private enum Method {
        GET, POST
    }

    public HttpRequestManagerImpl(AbstractLogger logger, int connectTimeout, int readTimeout) {
        this.logger = logger;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.gson = new Gson();
    }

    /**
     * Returns the raw body only for 200 and 202. A 404 throws NotFoundException, and any other
     * status throws HttpRequestException carrying the status and error body. These and IOExceptions
     * are rethrown unchecked. The data field of the returned response is left null.
     */
    private <T> HttpResponse<T> executeRequest(Method method, String url, String body, Map<String, String> headers) {
        logger.debug(logTag, "<new Request start>");
        logger.debug(logTag, "method: " + method);
        logger.debug(logTag, "url: " + url);
        logger.debug(logTag, "body: " + body);

        // Stays null if URL parsing or opening fails, which lets the finally block skip
        // disconnect.
        HttpURLConnection conn = null;
        int statusCode = -1;
        try {
            URL requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();

            // Headers arrive as the request's read-only view, and each one is copied onto the
            // connection before it connects.
            for (String key : headers.keySet()) {
                // Keep credentials out of the log
                String logValue = "Authorization".equalsIgnoreCase(key) ? "***" : headers.get(key);
                logger.debug(logTag, "header:" + key + ": " + logValue);
                conn.setRequestProperty(key, headers.get(key));
            }

            conn.setRequestMethod(method.name());
            conn.setUseCaches(false);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);

            // POST enables output even with no body; a null or empty body writes nothing to the
            // stream.
            if (method == Method.POST) {
                conn.setDoOutput(true);

                if (!TextUtils.isEmpty(body)) {
                    OutputStream os = conn.getOutputStream();
                    try {
                        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                        wr.writeBytes(body);
                        wr.flush();
                        wr.close();
                    } catch (IOException e) {
                        logger.errorWithException(logTag, null, e);
                        throw e;
                    } finally {
                        os.close();
                    }
                }
            }

            // SocketTimeoutException is an IOException, so this catch must sit here to turn a
            // timeout raised by this connect call into ConnectionTimeoutException; a timeout while
            // reading later still reaches the outer IOException handler unchanged.
            try {
                conn.connect();
            } catch (SocketTimeoutException e) {
                throw sneakyThrow(new ConnectionTimeoutException(e));
            }
            statusCode = conn.getResponseCode();
            logger.debug(logTag, "Response status:" + statusCode);
            if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_ACCEPTED) {
                // Lines are re-joined with '\n', so line endings become '\n' and the body always
                // ends with one; for example a one-line body {"a":1} is returned as {"a":1}
                // followed by a newline.
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuilder bodyBuilder = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    bodyBuilder.append(inputLine + '\n');
                }
                in.close();
                String responseBody = bodyBuilder.toString();
                logger.debug(logTag, "Success: " + responseBody);
                return new HttpResponse<>(statusCode, responseBody);
            } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw sneakyThrow(new NotFoundException());
            } else {
                // Any failure reading the error body, including getErrorStream returning null when
                // the server sent none, is logged and swallowed so the HttpRequestException below
                // is still thrown, then with errorMessage null.
                String errorMessage = null;
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    String inputLine;
                    StringBuilder bodyBuilder = new StringBuilder();
                    while ((inputLine = in.readLine()) != null) {
                        bodyBuilder.append(inputLine + '\n');
                    }
                    in.close();
                    errorMessage = bodyBuilder.toString();
                    logger.debug(logTag, "Failure: " + errorMessage);
                } catch (Exception e) {
                    logger.errorWithException(logTag, null, e);
                }
                throw sneakyThrow(new HttpRequestException("status:" + statusCode + " errorMessage:" + errorMessage));
            }
        } catch (IOException e) {
            logger.errorWithException(logTag, null, e);
            throw sneakyThrow(e);
        } finally {
            // The connection is released on every exit path; a failure here is only logged so it
            // cannot hide the result or the original exception.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    logger.errorWithException(logTag, null, e);
                }
            }
        }
    }

    /**
     * Appends '?' before the first pair and '&' before each later one, encoding keys and values as
     * UTF-8 form data; for example code "a b" and lang "en" may give url?code=a+b&lang=en, in
     * hash-map order. The base URL is assumed to carry no query of its own.
     */
    private String buildQueryUrl(GetRequest request) {
        Map<String, String> queryParams = request.getQueryParams();
        String url = request.getUrl();
        boolean firstKey = true;
        for (String key : queryParams.keySet()) {
            if (firstKey) {
                url += "?";
                firstKey = false;
            } else {
                url += "&";
            }

            try {
                url += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(queryParams.get(key), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        return url;
    }

    /**
     * Both get and post parse the raw body straight into dataClass, so a 202 body is parsed the
     * same way as a 200 one.
     */
    @Override
    public <Data> Data get(GetRequest request, Class<Data> dataClass) {
        HttpResponse<String> responseJson = executeRequest(
                Method.GET, buildQueryUrl(request), null, request.getHeaders());
        return gson.fromJson(responseJson.getRawBody(), dataClass);
    }

    @Override
    public <Data> Data post(PostRequest request, Class<Data> dataClass) {
        HttpResponse<String> responseJson = executeRequest(
                Method.POST, request.getUrl(), request.getBody(), request.getHeaders());
        return gson.fromJson(responseJson.getRawBody(), dataClass);
    }

    @Override
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Fills the data slot that executeRequest leaves null, so the caller gets the parsed object
     * alongside the status code and can tell 200 from 202.
     */
    @Override
    public <Data> HttpResponse<Data> getWithResponse(GetRequest request, Class<Data> dataClass) {
        HttpResponse<Data> response = executeRequest(
                Method.GET, buildQueryUrl(request), null, request.getHeaders());
        response.setData(gson.fromJson(response.getRawBody(), dataClass));
        return response;
    }

    @Override
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
