/*
 * Calls one listener each time a horizontal scroll is clamped at the left or right end; vertical
 * clamping is ignored. The listener is called on every clamped call, so holding a drag against an
 * end can call it many times.
 */
package com.elvavo.elvavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view that tells its listener when a scroll runs past an end.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

    public interface OnOverScrolledListener {
        void onOverScrolled();
    }

    private OnOverScrolledListener onOverScrolledListener;

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null listener stops the calls.
     */
    public void setOnOverScrolledListener(OnOverScrolledListener listener) {
        onOverScrolledListener = listener;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (clampedX && onOverScrolledListener != null) {
            onOverScrolledListener.onOverScrolled();
        }
    }
}
