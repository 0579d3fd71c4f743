package com.elvavo.elvavo.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pager that can zoom out to an overview where the pages shrink and the neighbours show at the
 * sides, and back in to full size. A page whose view is tagged with a PoliteGentlemanListener
 * decides whether a touch on it may swipe the pager, for example while its image is zoomed in.
 */
public class ZoomableViewPager extends ViewPager {

    private static final float ZOOMED_OUT_SCALE = 0.6f;
    private static final long ZOOM_DURATION = 250;

    public interface OnZoomListener {
        void onZoomComplete(float initialZoom, float finalZoom);
    }

    public interface PoliteGentlemanListener {
        boolean shouldAllowPageScroll(MotionEvent event);
    }

    private OnZoomListener onZoomListener;
    private float zoom = 1f;
    private ValueAnimator zoomAnimator;

    public ZoomableViewPager(Context context) {
        super(context);
    }

    public ZoomableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnZoomListener(OnZoomListener listener) {
        onZoomListener = listener;
    }

    /**
     * @param zoomOut true shows the overview, false the current page at full size
     */
    public void performZoom(boolean zoomOut) {
        animateZoom(zoomOut ? ZOOMED_OUT_SCALE : 1f);
    }

    public void performZoomAndFocus(boolean zoomOut, int position) {
        setCurrentItem(position, true);
        performZoom(zoomOut);
    }

    /**
     * Focuses the page under the point, given in this view's coordinates.
     */
    public void performZoomAndFocus(boolean zoomOut, int x, int y) {
        int pageWidth = getWidth() + getPageMargin();
        if (pageWidth > 0) {
            setCurrentItem((getScrollX() + x) / pageWidth, true);
        }
        performZoom(zoomOut);
    }

    private void animateZoom(final float targetZoom) {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }
        final float initialZoom = zoom;
        zoomAnimator = ValueAnimator.ofFloat(initialZoom, targetZoom);
        zoomAnimator.setDuration(ZOOM_DURATION);
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyZoom((Float) animation.getAnimatedValue());
                if (animation.getAnimatedFraction() >= 1f && onZoomListener != null) {
                    onZoomListener.onZoomComplete(initialZoom, targetZoom);
                }
            }
        });
        zoomAnimator.start();
    }

    private void applyZoom(float newZoom) {
        zoom = newZoom;
        // Pages shrink around their centres; the negative margin pulls the neighbours in.
        setPageMargin(-(int) (getWidth() * (1f - zoom) * 0.75f));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setScaleX(zoom);
            child.setScaleY(zoom);
        }
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setScaleX(zoom);
        child.setScaleY(zoom);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isPageScrollAllowed(ev)) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Pointer index errors of multi-touch gestures on older support versions.
            return false;
        }
    }

    private boolean isPageScrollAllowed(MotionEvent ev) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Object tag = child.getTag();
            if (tag instanceof PoliteGentlemanListener
                    && child.getLeft() - getScrollX() <= ev.getX() && ev.getX() < child.getRight() - getScrollX()
                    && !((PoliteGentlemanListener) tag).shouldAllowPageScroll(ev)) {
                return false;
            }
        }
        return true;
    }
}
