/*
 * Lets the user drag a view inside a rectangle by rewriting its FrameLayout margins from touch
 * events. attachTo installs the listener, and setBounds must supply a non-null Rect before
 * dragging works; until then touches are not consumed. A down event stores the finger's offset
 * from the view's left and top margins in shared fields, and each move applies that offset to the
 * new raw screen position.
 */
package com.elvavo.elvavo.utils;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DragViewHelper {

    private View targetView;
    private Rect bounds;
    private int offsetX, offsetY;

    public void attachTo(View view) {
        targetView = view;

        view.setOnTouchListener(new OnTouchListener());
    }

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }

    private class OnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (bounds == null) return false;

            int rawX = (int) event.getRawX();
            int rawY = (int) event.getRawY();
            FrameLayout.LayoutParams params;
            int x, y, top, bottom, left, right, viewWidth, viewHeight;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The cast requires the view's layout params to be FrameLayout.LayoutParams,
                    // or it throws ClassCastException.
                    params = (FrameLayout.LayoutParams) targetView.getLayoutParams();

                    offsetX = rawX - params.leftMargin;
                    offsetY = rawY - params.topMargin;
                    break;
                case MotionEvent.ACTION_MOVE:
                    params = (FrameLayout.LayoutParams) targetView.getLayoutParams();

                    viewWidth = targetView.getWidth();
                    viewHeight = targetView.getHeight();
                    left = bounds.left;
                    right = bounds.width() - viewWidth;
                    top = bounds.top;
                    bottom = bounds.height() - viewHeight;

                    // Clamps the target into the allowed range: with bounds 0,0,1080,1920, a
                    // 200-pixel-wide view, rawX 1000 and offsetX 50, the target 950 is cut to 1080
                    // - 200 = 880.
                    x = Math.max(Math.min(rawX - offsetX, right), left);
                    y = Math.max(Math.min(rawY - offsetY, bottom), top);

                    params.leftMargin = x;
                    params.topMargin = y;
                    params.rightMargin = 0;
                    params.bottomMargin = 0;

                    targetView.setLayoutParams(params);
                    break;
            }

            targetView.invalidate();
            return true;
        }
    }
}
