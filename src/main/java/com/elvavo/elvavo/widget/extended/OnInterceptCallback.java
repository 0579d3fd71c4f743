/*
 * Supplied by the caller through setOnInterceptCallback; returning true for an event makes the
 * layout intercept it unless the mode is NONE.
 */
package com.elvavo.elvavo.widget.extended;

import android.view.MotionEvent;

public interface OnInterceptCallback {
    boolean shouldIntercept(MotionEvent ev);
}
