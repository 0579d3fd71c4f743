/*
 * Specializes PromotionView in two ways: it hands the base class a fresh MenuWebViewClient
 * whenever one is requested, and it takes itself out of layout when content is unavailable. The
 * client adds no behaviour of its own and delegates URL handling to ElvavoWebViewClient.
 */
package com.elvavo.elvavo.main;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.elvavo.elvavo.store.fragment.ui.PromotionView;

public class SlideMenuBanner extends PromotionView {

    public SlideMenuBanner(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
    }

    public SlideMenuBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideMenuBanner(Context context) {
        super(context);
    }

    @Override
    public ElvavoWebViewClient getElvavoWebViewClient() {
        return new MenuWebViewClient();
    }

    @Override
    protected void onContentUnavailable() {
        // GONE rather than INVISIBLE, so the empty banner takes up no space in its parent.
        setVisibility(GONE);
    }

    private class MenuWebViewClient extends ElvavoWebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
