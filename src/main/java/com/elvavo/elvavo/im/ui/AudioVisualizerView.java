package com.elvavo.elvavo.im.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.elvavo.elvavo.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A simple circle visualizer view that displays circle strength based on the incoming voice level
 */
public class AudioVisualizerView extends View {
    private final static Matrix identityMatrix = new Matrix();
    /**
     * Shared by all instances. It is multiplied over the whole off-screen bitmap each frame before
     * the new circle is drawn, so earlier circles fade instead of being cleared.
     */
    private final static Paint overlayPaint = createOverlayPaint();
    private final AtomicInteger radius = new AtomicInteger(0);
    private final int minRadius;
    private final int maxRadius;
    private Paint paint = null;
    private Bitmap bitmap = null;
    private Canvas canvas = null;

    public AudioVisualizerView(Context context) {
       this(context, null, 0);
    }

    public AudioVisualizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioVisualizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {R.attr.minRadius, R.attr.maxRadius});
        // Defaults of 20 and 100 pixels apply when the attributes are absent.
        this.minRadius = a.getDimensionPixelSize(0, 20);
        this.maxRadius = a.getDimensionPixelSize(1, 100);
        a.recycle();
        // A new view is VISIBLE, so this hides it until the first positive level arrives.
        setLevel(0.0d);
    }

    private static Paint createOverlayPaint() {
        Paint result = new Paint();
        result.setColor(Color.argb(160, 255, 255, 255));
        result.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        return result;
    }

    /**
     * Set the visualizer level
     *
     * @param level The level to be set up visually in the circle
     */
    public void setLevel(double level) {
        // A visible view hides on a level of zero or below. A hidden view is shown for any level,
        // including zero, which then draws at minRadius.
        if (getVisibility() == View.VISIBLE) {
            //if level == 0, the view can be hidden
            if (level <= 0) {
                setVisibility(View.INVISIBLE);
                return;
            }
        } else {
            setVisibility(View.VISIBLE);
        }

        // Only the upper bound is clamped. For example, with min 20, max 100 and level 50, the
        // radius is 20 + 0.5 * 80 = 60.
        level = (level > 100) ? 100 : level;

        //Convert the voice level to radius, where 100 => maxRadius, 0 => minRadius
        int newRadius = minRadius + (int) ((level / 100) * (maxRadius - minRadius));
        radius.set(newRadius);
        invalidate();
    }

    /**
     * Set the paint of the circle
     *
     * @param paint The style to be applied to circle
     */
    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    /**
     * Reset the view when the visualizer is stopped. Clear the bitmap and set the level to zero
     */
    public void reset() {
        if (canvas != null) {
            canvas.drawColor(overlayPaint.getColor(), PorterDuff.Mode.CLEAR);

            if (paint != null) {
                //Draw an initial circle based on minRadius.
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, minRadius, paint);
            }
        }

        // If the view is visible, this hides it, which also releases the bitmap and canvas just
        // drawn on.
        setLevel(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // create bitmap if not exist
        if (this.bitmap == null) {
            // Created on the first draw because the size is known only after layout. It keeps that
            // size until the view is hidden.
            this.bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        }
        // create canvas if not exist
        if (this.canvas == null) {
            this.canvas = new Canvas(this.bitmap);
        }

        this.canvas.drawPaint(overlayPaint);

        if (paint != null) {
            this.canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius.get(), paint);
        }

        // The identity matrix draws the off-screen bitmap unscaled at the origin.
        canvas.drawBitmap(bitmap, identityMatrix, null);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Hiding recycles the bitmap and drops its canvas; the next onDraw recreates both at the
        // current size.
        if (visibility != View.VISIBLE) {
            if (this.bitmap != null) {
                if (!this.bitmap.isRecycled()) {
                    this.bitmap.recycle();
                }
                this.bitmap = null;
                this.canvas = null;
            }
        }
    }
}
