package com.elvavo.elvavo.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * A checkable call-control button of the call screen layouts.
 */
public class SaneCheckBoxView extends AppCompatCheckBox {

    public SaneCheckBoxView(Context context) {
        super(context);
    }

    public SaneCheckBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
