package com.m800.verification.internal.network;

/**
 * An interface of HTTP request manager.
 */
public interface HttpRequestManager {

    /**
     * Execute a GET request with timeout defined previously.
     * @param request Request instance.
     * @param dataClass Data class.
     * @return An instance of dataClass.
     */
    <Data> Data get(GetRequest request, Class<Data> dataClass);

    /**
     * Execute a POST request with timeout defined previously.
     * @param request Request instance.
     * @param dataClass Data class.
     * @return An instance of dataClass.
     */
    <Data> Data post(PostRequest request, Class<Data> dataClass);

    /**
     * Set connection timeout value in milliseconds.
     * @param connectTimeout Connection timeout.
     */
    void setConnectTimeout(int connectTimeout);

    /**
     * Execute a GET request with timeout defined previously (including response).
     * @param request Request instance.
     * @param dataClass Data class.
     * @return An HttpResponse object.
     */
    <Data> HttpResponse<Data> getWithResponse(GetRequest request, Class<Data> dataClass);

    /**
     * Set read timeout value in milliseconds.
     * @param readTimeout Read timeout.
     */
    void setReadTimeout(int readTimeout);

}
