/*
 * Fits the text by trying smaller sizes until the whole text, measured as one line, fits between
 * the compound paddings. It runs again on every text change and on every width change. The largest
 * size is the one the style gives at construction, and the smallest is 12 sp converted to pixels
 * for the display.
 */
package com.elvavo.elvavo.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A single-line text field whose text shrinks, down to a minimum size, so that it fits the width.
 */
public class AutoResizeEditText extends AppCompatEditText {

    private static final float MIN_TEXT_SIZE_SP = 12f;

    private float maxTextSize;
    private float minTextSize;

    public AutoResizeEditText(Context context) {
        this(context, null);
    }

    public AutoResizeEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.support.v7.appcompat.R.attr.editTextStyle);
    }

    public AutoResizeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The size from the style sets the upper limit. Later setTextSize calls in resizeText
        // never change this field, so the text can grow back once it is shortened.
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Before layout, getWidth is 0, so resizeText returns at once; onSizeChanged fits the text
        // after the first layout.
        resizeText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a change of width affects the fit, so a change of height alone is skipped.
        if (w != oldw) {
            resizeText(w);
        }
    }

    private void resizeText(int width) {
        // onTextChanged runs from the constructor of TextView, before the sizes are read.
        if (maxTextSize <= 0) {
            return;
        }
        int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0) {
            return;
        }
        String text = getText() == null ? "" : getText().toString();
        // The paint is copied so that trying sizes does not touch the view's own paint before
        // setTextSize.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // The size drops one pixel at a time. For example, with a largest size of 48 px and 500 px
        // available, text measuring 600 px at 48 px (if its width scales with size) stops at 40
        // px.
        while (size > minTextSize && paint.measureText(text) > available) {
            size -= 1f;
            paint.setTextSize(size);
        }
        // With a fractional minimum such as 36.75, the last step can land on 36; Math.max raises
        // it back to the minimum.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minTextSize));
    }
}
