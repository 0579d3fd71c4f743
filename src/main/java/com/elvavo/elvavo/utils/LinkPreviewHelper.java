/*
 * Fetches link preview metadata through RichPreview and shares the results from a singleton that
 * keeps a per-URL cache of successful results and a multimap of listeners waiting on each URL.
 * requestPreview answers from the cache at once; otherwise it registers the listener and starts a
 * fetch. The fetch callbacks fill the cache, notify every listener registered for that URL, and
 * clear them. Failures are not cached, so a later request for the same URL fetches again.
 */
package com.elvavo.elvavo.utils;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.elvavo.Log;

import io.github.ponnamkarthik.richlinkpreview.MetaData;
import io.github.ponnamkarthik.richlinkpreview.ResponseListener;
import io.github.ponnamkarthik.richlinkpreview.RichPreview;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LinkPreviewHelper {

    private static final String logTag = LinkPreviewHelper.class.getSimpleName();
    private static final LinkPreviewHelper INSTANCE = new LinkPreviewHelper();

    private Map<String, MetaData> metaDataCache = new HashMap<>();
    /**
     * HashMultimap holds each url-listener pair once, so put returns false when the same listener
     * is already waiting on the url.
     */
    private Multimap<String, OnLinkPreviewRetrievedListener> listenersByUrl = HashMultimap.create();

    public interface OnLinkPreviewRetrievedListener {
        void onLinkPreviewRetrieved(MetaData metaData);
    }

    private LinkPreviewHelper() {
    }

    public static LinkPreviewHelper getInstance() {
        return INSTANCE;
    }

    public void requestPreview(final String url, OnLinkPreviewRetrievedListener listener) {
        MetaData cached = metaDataCache.get(url);

        // A fetch starts for every new url-listener pair, so two different listeners for an
        // uncached url each start a fetch, and whichever fetch finishes first notifies and clears
        // both. Registering the same listener again before completion starts no fetch.
        if (cached != null) {
            // Previous result available, don't load again
            listener.onLinkPreviewRetrieved(cached);
        } else if (listenersByUrl.put(url, listener)) {
            // Register the listener; load when it was newly added

            RichPreview preview = new RichPreview(new ResponseListener() {
                @Override
                public void onData(MetaData metaData) {
                    // Caching before notifying means a listener that requests the same url from
                    // its callback is answered from the cache.
                    metaDataCache.put(url, metaData);

                    Iterator<OnLinkPreviewRetrievedListener> iterator = listenersByUrl.get(url).iterator();
                    while (iterator.hasNext()) {
                        OnLinkPreviewRetrievedListener listener = iterator.next();

                        // Notify listeners
                        listener.onLinkPreviewRetrieved(metaData);
                    }

                    // Clean up listeners
                    listenersByUrl.removeAll(url);
                }

                @Override
                public void onError(Exception e) {
                    Log.error(logTag, "Failed to parse link preview for link: " + url, e);

                    // Clean up listeners before notifying them
                    Iterator<OnLinkPreviewRetrievedListener> iterator = listenersByUrl.removeAll(url).iterator();
                    while (iterator.hasNext()) {
                        OnLinkPreviewRetrievedListener listener = iterator.next();

                        // Notify listener, null if retrieving failed
                        listener.onLinkPreviewRetrieved(null);
                    }
                }
            });

            // Starts the fetch; its result arrives through onData or onError above.
            preview.getPreview(url);
        }
    }
}
