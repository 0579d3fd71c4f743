package com.m800.sdk.call;

import android.os.Bundle;

import java.util.Map;

public interface M800IncomingCallCustomHeadersAdapter {
    /**
     * Returns <i>custom</i> headers of an incoming call given a push message.
     *
     * @param payload the push payload
     * @return custom headers
     */
    Map<String, String> getCustomHeaders(Bundle payload);
}
