package com.elvavo.elvavo.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * A checkable call-control button of the call screen layouts.
 */
public class SaneCheckBoxView extends AppCompatCheckBox {

    /**
     * The largest side in square mode, in pixels; 0 while the button is not square.
     */
    private int squareMaxSize = 0;

    public SaneCheckBoxView(Context context) {
        super(context);
    }

    public SaneCheckBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes the button square: its side is the smaller of its measured width and height, and at
     * most maxSize pixels.
     */
    public void enabledSquareMode(int maxSize) {
        squareMaxSize = maxSize;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (squareMaxSize > 0) {
            int side = Math.min(Math.min(getMeasuredWidth(), getMeasuredHeight()), squareMaxSize);
            setMeasuredDimension(side, side);
        }
    }
}
