/*
 * The RelativeLayout counterpart of InterceptFrameLayout, with the same delegate wiring: a
 * delegate decision comes first, and RelativeLayout's own handling runs only when the delegate
 * returns false.
 */
package com.elvavo.elvavo.widget.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class InterceptRelativeLayout extends RelativeLayout {
    private InterceptorDelegate interceptorDelegate = new InterceptorDelegate();

    public InterceptRelativeLayout(Context context) {
        super(context);
    }

    public InterceptRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnInterceptCallback(OnInterceptCallback callback) {
        interceptorDelegate.setInterceptCallback(callback);
    }

    public void setInterceptMode(InterceptMode interceptMode) {
        interceptorDelegate.setInterceptMode(interceptMode);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuits, so RelativeLayout never sees an event that the delegate intercepts.
        return interceptorDelegate.handleInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return interceptorDelegate.handleTouchEvent(event) || super.onTouchEvent(event);
    }
}
