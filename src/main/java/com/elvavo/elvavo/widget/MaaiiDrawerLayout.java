package com.elvavo.elvavo.widget;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * The drawer layout of the main screen: the content with the slide menu at the start edge.
 */
public class MaaiiDrawerLayout extends DrawerLayout {

    public MaaiiDrawerLayout(Context context) {
        super(context);
    }

    public MaaiiDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaaiiDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
