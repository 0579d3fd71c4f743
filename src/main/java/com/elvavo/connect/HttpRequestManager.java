/*
 * Sends requests to fixed endpoint paths and reports, through Callback, either a response typed by
 * the given class or a long error code with an MUMSHttpErrorResponse.
 */
package com.elvavo.connect;

import android.content.Context;

import com.elvavo.management.messages.http.MUMSHttpErrorResponse;

public interface HttpRequestManager {
    interface Callback<T> {
        void onSuccess(T msg);
        void onError(long code, MUMSHttpErrorResponse msg);
    }

    /**
     * Http Request methods
     */
    public static enum RequestMethod {
        /**
         * Each constant carries the path the request is sent to, read back with getMethodName.
         */
        Signup("/v2/users"),
        QRCode("/v1.0/qr-codes");

        private String methodName;
        RequestMethod(String method) {
            methodName = method;
        }
        public String getMethodName(){
            return this.methodName;
        }

    }

    public <T> void sendRequest(Context context, RequestMethod method, String tag, Object payloadObj, Class<T> responseObj, Callback<T> cb);

}
