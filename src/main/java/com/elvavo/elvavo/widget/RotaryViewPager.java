package com.elvavo.elvavo.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pager that shows its neighbouring pages beside the current one, smaller and faded, like a
 * carousel. Its adapter may repeat the items to go round.
 */
public class RotaryViewPager extends ViewPager {

    private static final float SIDE_SCALE = 0.85f;
    private static final float SIDE_ALPHA = 0.6f;

    public RotaryViewPager(Context context) {
        this(context, null);
    }

    public RotaryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
        setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                float distance = Math.min(1f, Math.abs(position));
                float scale = 1f - (1f - SIDE_SCALE) * distance;
                page.setScaleX(scale);
                page.setScaleY(scale);
                page.setAlpha(1f - (1f - SIDE_ALPHA) * distance);
            }
        });
    }
}
