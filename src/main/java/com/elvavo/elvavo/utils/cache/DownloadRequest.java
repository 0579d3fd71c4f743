package com.elvavo.elvavo.utils.cache;

/**
 * Pairs a URL with an object to notify; the listener is untyped, so any callback type can be
 * passed.
 */
public class DownloadRequest {

    /**
     * The url to be downloaded
     */
    private String mUrl;

    /**
     * The listener to be notified when request done
     */
    private Object mListener;

    public DownloadRequest(String url, Object listener) {
        mUrl = url;
        mListener = listener;
    }

    public String getUrl() {
        return mUrl;
    }
}
