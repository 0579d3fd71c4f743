/*
 * WebView that plays local animation pages. Setup extracts the edge include files, makes the
 * background transparent, renders in software, enables JavaScript and DOM storage, installs a
 * client that aborts playback when a local file is missing or a load error is reported, and
 * registers a JavaScript interface object. stopAnimation stops loading, turns JavaScript off and
 * notifies the playback listener once, then drops it, so later stops do not notify again.
 */
package com.elvavo.elvavo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Keep;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.asset.AssetUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AnimationWebView extends WebView {

    private static final String LOG_TAG = AnimationWebView.class.getSimpleName();

    public interface AnimationPlayBackListener {
        void onPlaybackFinished();
    }

    private boolean playbackStarted = false;
    private AnimationPlayBackListener playBackListener;


    public AnimationWebView(Context context, AnimationPlayBackListener playBackListener) {
        super(context);
        this.playBackListener = playBackListener;
        setupWebView();
    }

    /**
     * Edge includes are extracted before the settings and client are set, so it happens ahead of
     * any page this view loads.
     */
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void setupWebView() {
        AssetUtils.extractEdgeIncludes();
        setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
        setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setSupportZoom(false);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new AnimationWebViewClient());
        // Page scripts reach this object through the global name "DisplayAnimationJSCallBack".
        addJavascriptInterface(new DisplayAnimationJSCallBack(), "DisplayAnimationJSCallBack");
    }

    private static class AnimationWebViewClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            //Stop page from loading if local file does not exist
            if (url.startsWith("file://")) {
                String filePath = url.substring("file://".length());

                try {
                    filePath = URLDecoder.decode(filePath, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.error("Error on decode file URL", e);
                }

                File file = new File(filePath);

                // A path that is not a readable regular file shows the generic error toast and
                // stops the animation, and returning here skips the superclass call.
                if (!file.isFile() || !file.canRead()) {
                    Log.error(LOG_TAG, "Cannot load " + filePath);

                    // The cast holds because setupWebView installs this client only on an
                    // AnimationWebView.
                    AnimationWebView webView = (AnimationWebView) view;
                    Toast.makeText(webView.getContext(), R.string.error_generic, Toast.LENGTH_SHORT).show();
                    webView.stopAnimation();
                    return;
                }
            }

            super.onLoadResource(view, url);
        }

        /**
         * Every reported load error is handled the same way as a missing file: log, toast, stop.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.error(LOG_TAG, errorCode + ": " + failingUrl + " - " + description);

            AnimationWebView webView = (AnimationWebView) view;
            Toast.makeText(webView.getContext(), R.string.error_generic, Toast.LENGTH_SHORT).show();
            webView.stopAnimation();
        }
    }

    /**
     * Synchronized and nulled after use, so a set listener hears onPlaybackFinished at most once
     * even if stops come from several callers.
     */
    private synchronized void clearPlayBackListener() {
        if (playBackListener != null) {
            playBackListener.onPlaybackFinished();
            playBackListener = null;
        }
    }

    @Keep
    public class DisplayAnimationJSCallBack {
    }

    public void stopAnimation() {
        stopLoading();
        getSettings().setJavaScriptEnabled(false);

        clearPlayBackListener();
    }
}
