/*
 * Storefront banner web view built on PromotionView. During setup it registers a JavaScript bridge
 * named VsfJs and adjusts zoom and viewport settings. Its web client shows a fallback drawable on
 * load errors. When a page finishes, it runs script that reads the size of the page's "image"
 * element and passes it to VsfJs.getImgW. The whole view is hidden when content is unavailable.
 */
package com.elvavo.elvavo.store.fragment.ui;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.elvavo.elvavo.R;

public class VSFPromotionView extends PromotionView {
    private boolean sizeReceived = false;
    private int imageWidth = -1;
    private int imageHeight = -1;

    public VSFPromotionView(Context context) {
        super(context);
    }

    public VSFPromotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VSFPromotionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Removes any touch listener. The web setup runs only while the image size is unknown, meaning
     * sizeReceived is false or either dimension is still -1.
     */
    @Override
    public void initialize(String url) {
        setOnTouchListener(null);

        if (!sizeReceived || imageWidth == -1 || imageHeight == -1) {
            super.initialize(url);
            addJavascriptInterface(new JsObject(), "VsfJs");
            getSettings().setUseWideViewPort(false);
            getSettings().setBuiltInZoomControls(true);
        }
    }

    @Override
    public VSFWebViewClient getElvavoWebViewClient() {
        return new VSFWebViewClient();
    }

    private class VSFWebViewClient extends ElvavoWebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The fallback banner drawable is set as the view's background after a load error.
            setBackgroundResource(R.drawable.storefront_fake_banner);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The script is posted to run after the page-finished callback returns. It reads the
            // width and height of the element with id "image" and passes them to VsfJs.getImgW.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VSFPromotionView.this.loadUrl("javascript:var width=document.getElementById('image').width;var height=document.getElementById('image').height; VsfJs.getImgW(width, height);");
                }
            });
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Keep
    private class JsObject {
    }

    /**
     * Hides the whole banner instead of leaving empty space.
     */
    @Override
    protected void onContentUnavailable() {
        setVisibility(GONE);
    }
}
