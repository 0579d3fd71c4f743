/*
 * Positions a button's compound drawables so that each icon sits next to the text in the middle of
 * the button instead of at its edge. The drawables come from the IconButton styleable attributes,
 * but the one-argument constructor loads none. After every layout that changes the frame, onLayout
 * measures the text and computes an offset for each start, top, end and bottom drawable. That
 * offset centers the drawable and text together in the content area, then moves the drawable away
 * from the text by the compound padding.
 */
package com.elvavo.elvavo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.elvavo.elvavo.core.R;

public class IconButton extends AppCompatButton {

    private Rect textBounds = new Rect();
    private Rect drawableBounds = new Rect();

    public IconButton(Context context) {
        super(context);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Drawables are placed with their intrinsic bounds here; onLayout later shifts those
        // bounds.
        loadCompoundDrawables(context, attrs);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadCompoundDrawables(context, attrs);
    }

    private void loadCompoundDrawables(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IconButton, 0, 0);
            Drawable left, right, top, bottom;
            try {
                left = typedArray.getDrawable(0);
                top = typedArray.getDrawable(2);
                right = typedArray.getDrawable(1);
                bottom = typedArray.getDrawable(3);
            } finally {
                typedArray.recycle();
            }

            // The relative setter treats the left and right attributes as start and end.
            setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Positions are recomputed only when the frame changes, so new text set at the same size
        // keeps the earlier offsets.
        if (!changed) {
            return;
        }

        if (!TextUtils.isEmpty(getText())) {
            // Text bounds measure the glyphs' tight ink box, not the advance width.
            getPaint().getTextBounds(getText().toString(), 0, getText().length(), textBounds);
        } else {
            textBounds.setEmpty();
        }

        // Content size excludes padding; offsets below are computed within it.
        int contentWidth = getWidth() - (getPaddingStart() + getPaddingEnd());
        int contentHeight = getHeight() - (getPaddingTop() + getPaddingBottom());

        Drawable[] compoundDrawables = getCompoundDrawablesRelative();

        if (compoundDrawables[0] != null) {
            compoundDrawables[0].copyBounds(drawableBounds);
            // Example: content 200 px wide, text 80 and drawable 24 gives (200 - 104) / 2 = 48,
            // less an 8 px padding gives a left edge of 40.
            int drawableStart = (contentWidth - (textBounds.width() + drawableBounds.width())) / 2;
            drawableStart -= getCompoundDrawablePadding();
            drawableBounds.set(drawableStart,
                    drawableBounds.top,
                    drawableStart + drawableBounds.width(),
                    drawableBounds.bottom);
            compoundDrawables[0].setBounds(drawableBounds);
        }

        if (compoundDrawables[1] != null) {
            compoundDrawables[1].copyBounds(drawableBounds);
            // The same centering applied vertically: content 48, text 14 and drawable 16 gives 9,
            // less a padding of 4 gives 5.
            int drawableStart = (contentHeight - (textBounds.height() + drawableBounds.height())) / 2;
            drawableStart -= getCompoundDrawablePadding();
            drawableBounds.set(drawableBounds.left,
                    drawableStart,
                    drawableBounds.right,
                    drawableStart + drawableBounds.height());
            compoundDrawables[1].setBounds(drawableBounds);
        }

        if (compoundDrawables[2] != null) {
            compoundDrawables[2].copyBounds(drawableBounds);
            // Mirrors the start case with the sign flipped: with the same numbers, (104 - 200) / 2
            // = -48, plus 8 gives -40, pulling the end drawable back toward the text.
            int drawableEnd = (textBounds.width() + drawableBounds.width() - contentWidth) / 2;
            drawableEnd += getCompoundDrawablePadding();
            drawableBounds.set(drawableEnd,
                    drawableBounds.top,
                    drawableEnd + drawableBounds.width(),
                    drawableBounds.bottom);
            compoundDrawables[2].setBounds(drawableBounds);
        }

        if (compoundDrawables[3] != null) {
            compoundDrawables[3].copyBounds(drawableBounds);
            // Vertical mirror of the end case, pulling the bottom drawable up toward the text.
            int drawableEnd = (textBounds.height() + drawableBounds.height() - contentHeight) / 2;
            drawableEnd += getCompoundDrawablePadding();
            drawableBounds.set(drawableBounds.left,
                    drawableEnd,
                    drawableBounds.right,
                    drawableEnd + drawableBounds.height());
            compoundDrawables[3].setBounds(drawableBounds);
        }
    }
}
