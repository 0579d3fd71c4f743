package com.elvavo.elvavo.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A swipe-to-refresh layout whose owner decides when its content can still scroll up, so the
 * pull gesture is left to the content. Used where the scrolling list is not the direct child.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    public interface EventListener {
        boolean canChildScrollUp();
    }

    private EventListener eventListener;

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public boolean canChildScrollUp() {
        if (eventListener != null) {
            return eventListener.canChildScrollUp();
        }
        return super.canChildScrollUp();
    }
}
