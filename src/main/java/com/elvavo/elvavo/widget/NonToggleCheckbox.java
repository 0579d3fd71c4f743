package com.elvavo.elvavo.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * A check box that a tap does not toggle: its click listener decides and sets the state.
 */
public class NonToggleCheckbox extends AppCompatCheckBox {

    public NonToggleCheckbox(Context context) {
        super(context);
    }

    public NonToggleCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void toggle() {
    }
}
