/*
 * Runs an HTTP request against a series of candidate URLs and turns the reply into an HttpResult.
 * execute first checks connectivity, then loops over getRequestCount attempts. For each attempt it
 * asks the subclass for the URL and the connection, and it stops at the first result with no local
 * error. parseResponse maps a 200 with a parsable body to data, a parsable error body to the
 * server's code, and anything unparsable to a local error. Callers tell the resulting shapes apart
 * by checking error first and data second.
 */
package com.elvavo.connect.httptask;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.connect.ElvavoHttpUrlConnection;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.json.ElvavoJson;
import com.elvavo.management.messages.http.MUMSHttpErrorResponse;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoScheduler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class M800HttpRequestTask<Params, Response> {

    private static final String logTag = M800HttpRequestTask.class.getSimpleName();
    
    protected ElvavoConnectConfiguration configuration;
    protected AuthorizationHeaderGenerator authGenerator;
    protected Context context;
    private ElvavoScheduler scheduler;
    private Class<Response> responseClass;

    public M800HttpRequestTask(Context context, Class<Response> responseClass, ElvavoScheduler scheduler,
                               AuthorizationHeaderGenerator authGenerator, ElvavoConnectConfiguration configuration) {
        this.context = context;
        this.scheduler = scheduler;
        this.responseClass = responseClass;
        this.configuration = configuration;
        this.authGenerator = authGenerator;
    }

    public HttpResult<Response> execute(Params params) {
        return executeWithRetry(params);
    }

    private HttpResult<Response> executeWithRetry(Params params) {
        // When offline, the request fails at once and no attempt is made.
        if (!isNetworkAvailable()) {
            return new HttpResult<Response>(ElvavoError.NETWORK_NOT_AVAILABLE);
        }

        HttpResult<Response> result = null;

        boolean success = false;
        // The loop stops on NO_ERROR, which includes a server error response, so only local
        // failures (bad URL, I/O error, unparsable content) move on to the next host. With zero
        // attempts the loop never runs and null is returned.
        for (int count = 0; !success && count < getRequestCount(); count++) {
            try{
                ElvavoHttpUrlConnection connection = createConnection(new URL(buildUrl(params, count)), params);
                result = parseResponse(connection.send(null), responseClass);
            }
            catch (MalformedURLException e){
                Log.error(logTag, "Invalid url", e);
                result = new HttpResult<Response>(ElvavoError.HTTP_INVALID_REQUEST_URL);
            }
            catch (IOException e) {
                Log.error(logTag, "Failed to execute http post", e);
                result = new HttpResult<Response>(ElvavoError.HTTP_EXECUTION_FAILED);
            }

            success = (result.error == ElvavoError.NO_ERROR);
        }
        
        // If every attempt fails locally, the result of the last attempt is returned.
        return result;
    }

    private boolean isNetworkAvailable() {
        // Without a context the check is skipped and the network is assumed to be available.
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                return false;
            }
        }
        return true;
    }

    private HttpResult<Response> parseResponse(ElvavoHttpUrlConnection.Response response, Class<Response> cls) {
        int resultCode = response.getStatusCode();
        String responseBody = response.getBody();

        // A missing body is treated as 204, so a 200 with no body takes the error path and, with
        // nothing to parse, yields HTTP_INVALID_RESPONSE_CONTENT.
        if (responseBody == null)
        {
            resultCode = HttpURLConnection.HTTP_NO_CONTENT;
        }

        Log.debug(logTag, "HTTP result code:" + resultCode);
        Log.debug(logTag, "HTTP responseBody: " + responseBody);

        ObjectMapper mapper = ElvavoJson.objectMapperWithNonNull();

        if (resultCode == HttpURLConnection.HTTP_OK) {
            Response dataObj;
            try {
                dataObj = mapper.readValue(responseBody, cls);
            }
            catch (IOException e){
                Log.error(logTag, "Failed to deserialize response", e);
                dataObj = null;
            }

            // A body that is the JSON literal null deserializes to null and is treated the same as
            // unparsable content.
            if (dataObj == null) {
                return new HttpResult<Response>(ElvavoError.HTTP_INVALID_RESPONSE_CONTENT);
            }
            return new HttpResult<Response>(dataObj);
        }

        MUMSHttpErrorResponse errorResponse;
        try{
            errorResponse = responseBody != null ?
                            mapper.readValue(responseBody, MUMSHttpErrorResponse.class) :
                            null;
        }
        catch (IOException e){
            Log.error(logTag, "Failed to deserialize error response", e);
            errorResponse = null;
        }

        // For example, a 403 whose body parses to an error with code 1001 becomes errorCode 1001
        // under NO_ERROR. A 500 with an HTML body fails to parse and becomes
        // HTTP_INVALID_RESPONSE_CONTENT.
        if (errorResponse == null || errorResponse.getError() == null)
        {
            return new HttpResult<Response>(ElvavoError.HTTP_INVALID_RESPONSE_CONTENT);
        }
        else {
            return new HttpResult<Response>(errorResponse.getError().getCode(), errorResponse);
        }
    }

    protected abstract ElvavoHttpUrlConnection createConnection(URL url, Params params) throws IOException;
    /**
     * count is the zero-based attempt index and stays below getRequestCount(), so subclasses can
     * use it to pick from a list of hosts.
     */
    protected abstract String buildUrl(Params params, int count);
    /**
     * This is read before every attempt rather than once, so a value that changes during the loop
     * changes the number of attempts.
     */
    protected abstract int getRequestCount();

    /**
     * onError gets either a server code with its error body, or a ElvavoError code with a null
     * body.
     */
    public static interface Callback<T> {
        void onSuccess(T data);
        void onError(long errorCode, MUMSHttpErrorResponse errorResponse);
    }

    /**
     * A result takes one of three shapes: data with NO_ERROR; a local ElvavoError and nothing
     * else; or NO_ERROR with null data plus the server's code and body. errorCode is -1 except in
     * the last shape.
     */
    public static class HttpResult<T> {
        final ElvavoError error;
        final T data;
        final long errorCode;
        final MUMSHttpErrorResponse errorResponse;

        private HttpResult(T data) {
            this.error = ElvavoError.NO_ERROR;
            this.data = data;
            this.errorCode = -1;
            this.errorResponse = null;
        }

        private HttpResult(ElvavoError error) {
            this.error = error;
            this.data = null;
            this.errorCode = -1;
            this.errorResponse = null;
        }

        /**
         * error stays NO_ERROR here, so a server error is told apart from success only by its null
         * data.
         */
        private HttpResult(long errorCode, MUMSHttpErrorResponse errorResponse) {
            this.error = ElvavoError.NO_ERROR;
            this.data = null;
            this.errorCode = errorCode;
            this.errorResponse = errorResponse;
        }

        public ElvavoError getError() {
            return error;
        }

        public T getData() {
            return data;
        }

        public long getErrorCode() {
            return errorCode;
        }

        public MUMSHttpErrorResponse getErrorResponse() {
            return errorResponse;
        }
    }

    private static class ExecuteAndReportRunnable implements Runnable {
        M800HttpRequestTask task;
        Object params;
        M800HttpRequestTask.Callback callback;
    
        @Override
        public void run()
        {
          // The request runs synchronously inside run, so the callback fires on whichever thread
          // executes this runnable.
          M800HttpRequestTask.HttpResult result = task.execute(params);
    
          // With no callback the request still runs, and its result is discarded.
          if (callback == null) {
            return;
          }
          if (result.error == ElvavoError.NO_ERROR)
          {
            // NO_ERROR with null data is the server-error shape, so its code and body go to
            // onError.
            if (result.data != null)
              callback.onSuccess(result.data);
            else
              callback.onError(result.errorCode, result.errorResponse);
          }
          else {
            // Local failures pass their ElvavoError code with no error body.
            callback.onError(result.error.getCode(), null);
          }
        }
    }
}
