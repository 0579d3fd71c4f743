/*
 * View that shows a CircularProgressDrawable as its background, with the whole view turned by -90
 * degrees. Determinate progress is drawn by trimming the arc from 0 to the stored fraction, and
 * indeterminate mode starts or stops the drawable's own animation. Progress is kept as a fraction
 * from 0 to 1, and the percent methods convert by 100. Center radius and stroke width are scaled
 * by screen density, with a 2dp stroke.
 */
package com.elvavo.elvavo.widget;

import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressBar extends View {

    private CircularProgressDrawable progressDrawable;
    private boolean indeterminate;
    private float progress;

    public CircularProgressBar(Context context) {
        super(context);
        initDrawable();
    }
    public CircularProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initDrawable();
    }
    public CircularProgressBar(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initDrawable();
    }

    private void initDrawable() {
        float density = getResources().getDisplayMetrics().density;
        progressDrawable = new CircularProgressDrawable(getContext());
        progressDrawable.setCenterRadius(0 * density);
        progressDrawable.setStrokeWidth(2 * density);
        setBackground(progressDrawable);

        setRotation(-90);
    }

    /**
     * expects value 0 to 100
     */
    public void setProgressPercent(final float value) {
        // Converts percent to a fraction, so 45 becomes 0.45.
        setProgress(value / 100);
    }
    /**
     * The fraction becomes the trim end, with the start fixed at 0, and is stored for getProgress.
     */
    public void setProgress(final float value) {
        this.progress = value;
        progressDrawable.setStartEndTrim(0, value);
    }

    public float getProgressPercent() {
        return getProgress() * 100;
    }
    public float getProgress() {
        return this.progress;
    }

    public void setColor(int color) {
        progressDrawable.setColorSchemeColors(new int[] { color });
    }
    /**
     * Returns the first color of the drawable's color scheme, the one setColor puts there.
     */
    public int getColor() {
        return progressDrawable.getColorSchemeColors()[0];
    }

    /**
     * Acts only on a change, so repeated calls with the same value neither restart nor stop the
     * animation.
     */
    public void setIndeterminate(boolean indeterminate) {
        if (indeterminate != this.indeterminate) {
            this.indeterminate = indeterminate;
            if (indeterminate) {
                progressDrawable.start();
            } else {
                progressDrawable.stop();
            }
        }
    }
}
