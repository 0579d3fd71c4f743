/*
 * Offers each touch event to an InterceptorDelegate, which is set up through the intercept mode
 * and callback, and falls back to FrameLayout's handling when the delegate declines. It also keeps
 * the height it had before its latest size change.
 */
package com.elvavo.elvavo.widget.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class InterceptFrameLayout extends FrameLayout {
    private InterceptorDelegate interceptorDelegate = new InterceptorDelegate();
    private String tag = InterceptFrameLayout.class.getSimpleName();
    private int oldHeight = 0;

    public InterceptFrameLayout(Context context) {
        this(context, null);
    }

    public InterceptFrameLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public InterceptFrameLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public void setOnInterceptCallback(OnInterceptCallback callback) {
        interceptorDelegate.setInterceptCallback(callback);
    }

    public void setInterceptMode(InterceptMode interceptMode) {
        interceptorDelegate.setInterceptMode(interceptMode);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The delegate is asked first, and the || stops FrameLayout from seeing the event once the
        // delegate claims it.
        return interceptorDelegate.handleInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return interceptorDelegate.handleTouchEvent(event) || super.onTouchEvent(event);
    }

    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // On the first size assignment oldH is 0, so getOldHeight returns 0 until the view has
        // been resized at least once.
        this.oldHeight = oldH;
    }

    public int getOldHeight() {
        return oldHeight;
    }
}
