/*
 * Builds its view in code: a FrameLayout holding a full-size WebView with a centred ProgressBar on
 * top. An ElvavoWebViewClient receives the WebView, the ProgressBar and this fragment, and the
 * anonymous subclass adds page start and finish tracking. onCreateView must run before
 * onViewCreated loads the URL, and onDestroyView stops the client's timer and the load. The host
 * forwards its own pause and resume through pauseWebView and resumeWebView, and can read
 * isPageFinished or clear the cache.
 */
package com.elvavo.elvavo.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.elvavo.Log;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;

/**
 * Shows the page of getUrl in a WebView inside the main screen, with a loading indicator until
 * the page finishes. Subclasses give the URL and set up the action bar.
 */
public abstract class InAppBrowserFragment extends ElvavoFragmentBase {
    private static final String logTag = InAppBrowserFragment.class.getSimpleName();

    private WebView webView;
    private ElvavoWebViewClient webViewClient;
    /**
     * False from each page start until that page finishes, and also before any load, for example
     * when getUrl gives an empty address.
     */
    private boolean pageFinished;

    /**
     * The address to show; null or empty shows nothing.
     */
    protected abstract String getUrl();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout rootView = new FrameLayout(inflater.getContext());
        // The WebView exists only after this runs, so the public helpers below check for null and
        // do nothing when called earlier.
        webView = new WebView(inflater.getContext());
        rootView.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ProgressBar loadingView = new ProgressBar(inflater.getContext());
        // FrameLayout draws its children in the order they are added, so the indicator added
        // second is drawn over the page.
        rootView.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webViewClient = new ElvavoWebViewClient(webView, loadingView, this) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Resetting on every start makes isPageFinished describe the latest load, not an
                // earlier page.
                pageFinished = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageFinished = true;
            }
        };
        webView.setWebViewClient(webViewClient);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading here, not in onCreateView, relies on the WebView and its client being in place
        // already.
        String url = getUrl();
        Log.d(logTag, "load " + url);
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onDestroyView() {
        // The client's timer is cancelled and loading stopped before the view is torn down.
        if (webViewClient != null) {
            webViewClient.cancelTimer();
        }
        if (webView != null) {
            webView.stopLoading();
        }
        super.onDestroyView();
    }

    public void resumeWebView() {
        if (webView != null) {
            webView.onResume();
        }
    }

    public void pauseWebView() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public boolean isPageFinished() {
        return pageFinished;
    }

    public void clearWebCache() {
        if (webView != null) {
            // Passing true also deletes the cache files on disk, not only the memory cache.
            webView.clearCache(true);
        }
    }
}
