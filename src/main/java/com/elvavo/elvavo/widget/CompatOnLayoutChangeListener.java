/*
 * Declares a callback receiving a view's new and old edges after its layout changes.
 */
package com.elvavo.elvavo.widget;

import android.view.View;

public interface CompatOnLayoutChangeListener {
    void onLayoutChange(View v, boolean changed, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom);
}
