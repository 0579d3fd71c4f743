/*
 * Shows text capped at 20 lines and tells a listener when new text does not fit within that cap.
 * After each text change while collapsed, it posts a check that fires onMaxLinesExceeded if the
 * text has more than 20 lines or its last line is ellipsized. setExpanded(true) lifts the cap and
 * stops further checks until the view collapses again.
 */
package com.elvavo.elvavo.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ExpandableTextView extends CustomFontTextView{

    private boolean expanded;
    private OnMaxLinesExceededListener maxLinesListener;

    public ExpandableTextView(Context context) {
        super(context);
        setMaxLines(20);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(20);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setMaxLines(20);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        if(!expanded) {
            // Posted, so the line count and layout are read after this callback returns instead of
            // during the text change.
            post(new Runnable() {
                @Override
                public void run() {
                    // Either signal counts as overflow: more than 20 lines, or a last line that
                    // the layout cut short with an ellipsis.
                    if (ExpandableTextView.this.getLineCount() > 20 ||
                        (ExpandableTextView.this.getLineCount() > 0 &&
                         ExpandableTextView.this.getLayout().getEllipsisCount(ExpandableTextView.this.getLineCount()-1) > 0)) {
                        if(maxLinesListener != null) {
                            maxLinesListener.onMaxLinesExceeded();
                        }
                    }
                }
            });
        }
    }

    public void setExpanded(boolean expanded){
        this.expanded = expanded;
        // Collapsing restores the 20-line cap, but no overflow check runs until the text changes
        // again.
        setMaxLines(expanded?Integer.MAX_VALUE:20);
    }

    public void setOnMaxLinesExceededListener(OnMaxLinesExceededListener listener){
        this.maxLinesListener = listener;
    }

    public interface OnMaxLinesExceededListener{
        void onMaxLinesExceeded();
    }

}
