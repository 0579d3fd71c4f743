/*
 * Shows one ImageView dot per page in this LinearLayout, marking the current page with the
 * selected drawable and the rest with the unselected one. setTotalPage rebuilds the dots and
 * selects the first, setSelectedPage moves the highlight, and createPageChangeListener returns a
 * ViewPager listener that calls setSelectedPage on each page change. The two drawable ids can be
 * overridden through styled attributes.
 */
package com.elvavo.elvavo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvavo.Log;
import com.elvavo.elvavo.R;

import java.lang.ref.WeakReference;

/**
 * PageIndicator is indicating which page is currently active.
 */
public class PageIndicator extends LinearLayout {

	private static final String TAG = PageIndicator.class.getSimpleName();
	private int selectedResId = R.drawable.pager_indicator_on;
	private int unselectedResId = R.drawable.pager_indicator_off_dark;

    /**
     * This constructor skips loadAttributes, so the default drawables are kept.
     */
    public PageIndicator(Context context) {
        super(context);
    }
    
    public PageIndicator (Context context, AttributeSet attrs) {
    	super(context, attrs);
    	loadAttributes(context, attrs);
    }
    
    public PageIndicator (Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	loadAttributes(context, attrs);
    }
    
    private void loadAttributes (Context context, AttributeSet attrs) {
    	
    	if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, com.elvavo.elvavo.core.R.styleable.PageIndicator);
			// Index 0 is the selected drawable and index 1 the unselected one; when an attribute
			// is absent, getResourceId returns the current field value, so the default survives.
			selectedResId = ta.getResourceId(0, selectedResId);
			unselectedResId = ta.getResourceId(1, unselectedResId);
			ta.recycle();
    	}
    }

    /**
     * Sets the page total of the indicator that is displayed in the ViewPager.
     */
	public void setTotalPage(int pageNum) {

		// Clearing first makes repeated calls replace the dots rather than append to them; a
		// pageNum of zero or less leaves the indicator empty.
		this.removeAllViews();
		for (int i = 0; i < pageNum; i++) {
			ImageView pageIndicator = new ImageView(getContext());
			// Same width and height for each indicator.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(25, 25);
			// Each dot is 25 by 25 raw pixels, and its horizontal margin is picked from the screen
			// width in pixels below.
			pageIndicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Depending on the screen resolution
			int screenDensity = getContext().getResources()
					.getDisplayMetrics().widthPixels;
			// For example, a width of 1080 falls in the fifth band and gives 12; widths under 320
			// or from 1440 up keep 14.
			int margin = 14;
			if (screenDensity >= 320 && screenDensity < 480) {
				margin = 5;
			} else if (screenDensity >= 480 && screenDensity < 540) {
				margin = 6;
			} else if (screenDensity >= 540 && screenDensity < 720) {
				margin = 8;
			} else if (screenDensity >= 720 && screenDensity < 1080) {
				margin = 10;
			} else if (screenDensity >= 1080 && screenDensity < 1440) {
				margin = 12;
			}
			lp.setMargins(margin, 4, margin, 4);
			pageIndicator.setLayoutParams(lp);
			// The first dot starts selected, matching page 0 before any page event arrives.
			if (i == 0) {
				pageIndicator.setBackgroundResource(selectedResId);
			} else {
				pageIndicator.setBackgroundResource(unselectedResId);
			}
			this.addView(pageIndicator);
		}
	}

    /**
     * Highlights the indicator of the given page.
     * @param selectedPage Index of the current page.
     */
	public void setSelectedPage(int selectedPage) {
		// A selectedPage outside the child range leaves every dot unselected.
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child == null) {
				Log.warn("Wried! There is a null child.");
			} else if (i == selectedPage) {
				child.setBackgroundResource(selectedResId);
			} else {
				child.setBackgroundResource(unselectedResId);
			}
		}
	}
	
	/**
	 * Creates the listener in ViewPager
	 */
	public ViewPager.OnPageChangeListener createPageChangeListener() {
		// Each call returns a new listener, which the caller must register on the ViewPager.
		return new PagerIndicatorAnimationReactor(this);
	}

	/**
     * The OnPageChangeListener for ViewPager.
     */
    private static class PagerIndicatorAnimationReactor implements ViewPager.OnPageChangeListener
    {
    	/**
    	 * Weak reference so the listener does not keep the indicator alive.
    	 */
        WeakReference<PageIndicator> indicatorRef;

        public PagerIndicatorAnimationReactor(PageIndicator indicator)
        {
            this.indicatorRef = new WeakReference<PageIndicator>(indicator);
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
        	// The reference turns null once the indicator has been collected, and the event is
        	// then dropped.
        	PageIndicator indicator = indicatorRef.get();
            if (indicator == null) 
            {
            	Log.verbose("viewPagerIndicator has been released.");
            	return;
            }

            indicator.setSelectedPage(position);
        }

        /**
         * This only logs when scrolling settles and does not change the dots.
         */
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE)
            {
                Log.debug(TAG, "Scroll finished");
            }
        }
    }
}
