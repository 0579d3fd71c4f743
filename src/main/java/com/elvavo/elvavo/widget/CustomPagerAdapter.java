package com.elvavo.elvavo.widget;

import android.support.v4.view.PagerAdapter;

/**
 * The adapter of a RotaryViewPager.
 */
public abstract class CustomPagerAdapter extends PagerAdapter {
}
