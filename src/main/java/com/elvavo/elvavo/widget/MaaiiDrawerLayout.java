package com.elvavo.elvavo.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The drawer layout of the main screen: the content with the slide menu at the start edge.
 */
public class MaaiiDrawerLayout extends DrawerLayout {

    /**
     * The horizontal span of the window, from left to right, whose touches are left to the content
     * (e.g. a scrolling row of call options); null when there is none.
     */
    private Rect deadZone;

    public MaaiiDrawerLayout(Context context) {
        super(context);
    }

    public MaaiiDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaaiiDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDeadZone(Rect deadZone) {
        this.deadZone = deadZone;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (deadZone != null && ev.getX() >= deadZone.left && ev.getX() < deadZone.right) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
