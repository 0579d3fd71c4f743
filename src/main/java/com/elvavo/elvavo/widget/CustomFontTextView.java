/*
 * TextView that applies the shared typeface from FontUtil in each of its three constructors; when
 * FontUtil returns null, the typeface from the TextView's normal setup stays in place.
 */
package com.elvavo.elvavo.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.elvavo.elvavo.utils.font.FontUtil;

public class CustomFontTextView extends AppCompatTextView {

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont();
    }

    public CustomFontTextView(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont();
    }

    public CustomFontTextView(Context context) {
        super(context);
        applyCustomFont();
    }

    private void applyCustomFont() {
        Typeface customFont = FontUtil.getTypeface();
        if (customFont != null) {
            setTypeface(customFont);
        }
    }
}
