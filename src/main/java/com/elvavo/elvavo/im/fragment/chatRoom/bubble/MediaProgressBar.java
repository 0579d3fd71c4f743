/*
 * Draws a round-capped, anti-aliased stroke arc that starts at the top and sweeps clockwise in
 * proportion to a fraction from 0 to 1. All three constructors share init, which fixes the stroke
 * width and default color once. Callers then drive the view through setProgress and
 * setProgressColor, and each of these requests a redraw.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.elvavo.elvavo.R;

public class MediaProgressBar extends View {

    private Paint mPaint;
    private RectF mOval;
    private float mProgress;
    private float mStrokeWidth;

    public MediaProgressBar(Context context) {
        super(context);

        init(context);
    }

    public MediaProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public MediaProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        mOval = new RectF();
        mPaint = new Paint();
        // Scales 3 by xdpi over the 160 dpi baseline, so a screen with xdpi 320 gets a 6 px
        // stroke.
        mStrokeWidth = 3.0f * (context.getResources().getDisplayMetrics().xdpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(context.getResources().getColor(R.color.audio_progress_bar));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
    }

    public void setProgressColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setProgress(float progress) {
        // Clamps to the range 0 to 1, so -0.2 becomes 0 and 1.5 becomes 1, and the sweep never
        // goes past a full circle.
        mProgress = progress < 0f ? 0f : progress;
        mProgress = mProgress > 1f ? 1f : mProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float progressAngle = mProgress * 360f;
        // The oval is inset by the whole stroke width inside the padding, so the thick,
        // round-capped stroke stays within the view's edges.
        mOval.set(getPaddingLeft() + mStrokeWidth,
                getPaddingTop() + mStrokeWidth,
                getWidth() - getPaddingRight() - mStrokeWidth,
                getHeight() - getPaddingBottom() - mStrokeWidth
        );
        // -90 degrees is twelve o'clock, and a progress of 0.25 gives a 90 degree sweep to three
        // o'clock; false keeps the arc from joining the center.
        canvas.drawArc(mOval, -90f, progressAngle, false, mPaint);
    }
}
