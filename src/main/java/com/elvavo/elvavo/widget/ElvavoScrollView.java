package com.elvavo.elvavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A scroll view that tells its listener when it is scrolled to the bottom, for loading more.
 */
public class ElvavoScrollView extends ScrollView {

    public interface OnScrollToBottomListener {
        void onScrollToBottom();
    }

    private OnScrollToBottomListener onScrollToBottomListener;

    public ElvavoScrollView(Context context) {
        super(context);
    }

    public ElvavoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ElvavoScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollToBottomListener(OnScrollToBottomListener listener) {
        onScrollToBottomListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollToBottomListener != null && getChildCount() > 0) {
            View child = getChildAt(getChildCount() - 1);
            if (child.getBottom() - (getHeight() + getScrollY()) <= 0) {
                onScrollToBottomListener.onScrollToBottom();
            }
        }
    }
}
