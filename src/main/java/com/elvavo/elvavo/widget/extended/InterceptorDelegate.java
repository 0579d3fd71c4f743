/*
 * Decides touch interception for the layouts that hold an instance of it.
 * handleInterceptTouchEvent sets intercepting when the callback claims an event, and
 * handleTouchEvent clears it on UP or CANCEL. While it is set in BLOCKALL mode, touch events are
 * consumed.
 */
package com.elvavo.elvavo.widget.extended;

import android.view.MotionEvent;

import com.elvavo.Log;

public class InterceptorDelegate {
    private String tag = InterceptorDelegate.class.getSimpleName();
    private InterceptMode mode = InterceptMode.NONE;
    private OnInterceptCallback callback;
    private boolean intercepting;

    protected void setInterceptCallback(OnInterceptCallback callback) {
        this.callback = callback;
    }

    protected void setInterceptMode(InterceptMode interceptMode) {
        this.mode = interceptMode;
    }

    public boolean handleInterceptTouchEvent(MotionEvent ev) {
            // Interception requires a mode other than NONE, a non-null callback, and that callback
            // returning true for this event.
            if ((mode == InterceptMode.BLOCKALL || mode == InterceptMode.INTERCEPT_PARENT_INTERCEPT)
                    && callback != null
                    && callback.shouldIntercept(ev)) {
                intercepting = true;
                Log.debug(tag, "onInterceptTouchEvent INTERCEPTED");
                return true;
            }
            return false;
    }


    public boolean handleTouchEvent(MotionEvent event) {
        Log.debug(tag, "onTouchEvent ");
        if (intercepting) {
            // The flag is cleared before the mode check, so in BLOCKALL the closing UP or CANCEL
            // is still consumed.
            if (event.getAction() == MotionEvent.ACTION_CANCEL
                    || event.getAction() == MotionEvent.ACTION_UP) {
                intercepting = false;
            }

            if (mode == InterceptMode.BLOCKALL) {
                Log.debug(tag, "onTouchEvent -> Consuming. historical MotionEvent that we were intercepting hasn't finished");
                return true; // consume
            }
        }

        return false;
    }


}
