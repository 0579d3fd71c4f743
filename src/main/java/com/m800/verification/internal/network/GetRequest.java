/*
 * Extends the base request with query parameters kept in a hash map, so a repeated key replaces
 * the earlier value and iteration order is not insertion order.
 */
package com.m800.verification.internal.network;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GetRequest extends BaseRequest {

    private Map<String, String> queryParams;


    public GetRequest(String url) {
        super(url);
        queryParams = new HashMap<>();
    }

    public Map<String, String> getQueryParams() {
        return Collections.unmodifiableMap(queryParams);
    }


    public void addQueryParam(String key, String value) {
        queryParams.put(key, value);
    }

}
