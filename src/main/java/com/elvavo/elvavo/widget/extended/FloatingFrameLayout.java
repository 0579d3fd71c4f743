/*
 * Turns a drag into position deltas for a listener and does not move itself. onInterceptTouchEvent
 * records the down point and takes over the gesture once the pointer moves more than 5 px on
 * either axis. onTouchEvent then reports the change in raw screen coordinates since the previous
 * event, and the listener applies it.
 */
package com.elvavo.elvavo.widget.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class FloatingFrameLayout extends FrameLayout {
    public interface OnPositionUpdateListener {
        void onPositionUpdate(int dX, int dY);
    }

    private int downRawX;
    private int downRawY;
    private int lastRawX;
    private int lastRawY;
    private OnPositionUpdateListener positionListener;

    public FloatingFrameLayout(Context context) {
        this(context, null);
    }

    public FloatingFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUpdatePositionListener(OnPositionUpdateListener listener) {
        this.positionListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // lastRaw starts at the down point, so the first reported delta also covers the
                // movement made before interception, e.g. all 7 px of a move from x 100 to 107.
                lastRawX = downRawX = (int) ev.getRawX();
                lastRawY = downRawY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int diffX = (int) ev.getRawX() - downRawX;
                int diffY = (int) ev.getRawY() - downRawY;
                // Below the threshold, events keep going to children, so taps still reach them.
                if (Math.abs(diffX) > 5 || Math.abs(diffY) > 5) return true;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) ev.getRawX() - lastRawX;
                int moveY = (int) ev.getRawY() - lastRawY;

                lastRawX = (int) ev.getRawX();
                lastRawY = (int) ev.getRawY();

                // Report the drag delta to the listener
                positionListener.onPositionUpdate(moveX, moveY);
                break;
        }
        return false;
    }
}
