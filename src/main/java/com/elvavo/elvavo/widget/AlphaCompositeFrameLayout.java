package com.elvavo.elvavo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.elvavo.elvavo.core.R;

/**
 * <p>
 * A FrameLayout implementation that uses PorterDuff drawing modes and a mask Drawable
 * for alpha-composite effects of children views instead of adding view level alpha.
 * </p>
 * <p>
 * The default Porter-Duff mode is SRC_IN, which is a mode used for intersection drawing,
 * but can be changed via {@link #setChildrenPorterDuffMode(PorterDuffXfermode)}.
 * </p>
 */
public class AlphaCompositeFrameLayout extends FrameLayout {

    private final static String DEBUG_TAG = AlphaCompositeFrameLayout.class.getSimpleName();

    private Drawable mDrawMaskDrawable; // The drawable that masks the layers below with its alpha channel
    private Canvas mCanvas = new Canvas();
    private Bitmap mTempDrawBitmap; // Temporary bitmap
    private Paint mPDuffChildrenPaint = new Paint(); // Carries the porterDuffMode-ed draw (usually for paints)

    private boolean mRetainMode = false; // If turned true, will use the retained offscreen drawing mode and not layered drawing.

    public AlphaCompositeFrameLayout(Context context) {
        super(context);
        initialize();
    }

    public AlphaCompositeFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlphaCompositeFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AlphaCompositeView);
            // Index 0 is the first attribute of the AlphaCompositeView styleable. Bounds are not
            // set here; they are applied once a measured size exists.
            mDrawMaskDrawable = a.getDrawable(0);
            a.recycle();
        }
    }

    private void initialize() {
        mPDuffChildrenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    /**
     * Apply a drawable mask that governs the alpha channel rendering.
     * The mask will be configured to fit this view exactly (scaling)
     *
     * @param maskResId a drawable resource id, or 0 to remove the mask
     * @see #setDrawMaskDrawable(android.graphics.drawable.Drawable)
     */
    public void setDrawMaskResource(int maskResId) {
        if (maskResId != 0) {
            setDrawMaskDrawable(getResources().getDrawable(maskResId));
        } else {
            setDrawMaskDrawable(null);
        }
    }

    /**
     * Apply a drawable mask that governs the alpha channel rendering.
     * The mask will be configured to fit this view exactly (scaling)
     *
     * @param drawMaskDrawable a drawmask
     */
    public void setDrawMaskDrawable(Drawable drawMaskDrawable) {
        mDrawMaskDrawable = drawMaskDrawable;

        // With no mask, dispatchDraw draws children directly, so the offscreen bitmap is recycled
        // to free its pixels.
        if (mDrawMaskDrawable == null) {
            if (mTempDrawBitmap != null)
                mTempDrawBitmap.recycle();

            mTempDrawBitmap = null;
        } else {
            configureMaskBounds();
        }
    }

    public void setChildrenPorterDuffMode(PorterDuffXfermode porterDuffMode) {
        mPDuffChildrenPaint.setXfermode(porterDuffMode);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // One dimension may still be zero here, but configureMaskBounds also returns early when
        // either measured dimension is zero.
        if (mDrawMaskDrawable != null && (w != 0 || h != 0)) {
            configureMaskBounds();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int right = getRight();
        int left = getLeft();
        int bottom = getBottom();
        int top = getTop();

        canvas.getSaveCount();

        // Everything drawn until restoreToCount(saveC) goes into an offscreen layer, so the mask
        // and children are composited together before reaching the view's canvas.
        if (mDrawMaskDrawable != null) {
            // 20 = HAS_ALPHA_LAYER_SAVE_FLAG | CLIP_TO_LAYER_SAVE_FLAG
            int saveC = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), 0xFF, 20);

            // Draw the mask and clip everything
            canvas.clipRect(scrollX + paddingLeft, scrollY + paddingTop, scrollX + right - left - paddingRight, scrollY + bottom - top - paddingBottom);
            // The mask is drawn first, inside the padding clip, so its alpha becomes the
            // destination. With the default SRC_IN, children show only where the mask is opaque.
            mDrawMaskDrawable.draw(canvas);

            // Draw the children

            if (mRetainMode) {
                super.dispatchDraw(mCanvas);
                canvas.drawBitmap(mTempDrawBitmap, 0, 0, mPDuffChildrenPaint);

            } else {
                /**
                 * Note: Must use RestoreCount for saveLayer as the original
                 * canvas cannot be saved on the save draw stack!
                 */
                // 4 = HAS_ALPHA_LAYER_SAVE_FLAG
                canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), mPDuffChildrenPaint, 4);
                // The inner layer's paint carries the Porter-Duff mode, which applies when the
                // layer merges back, so children blend against the mask as one image.
                super.dispatchDraw(canvas);
            }

            // This pops both layers in order: the children layer merges onto the mask layer, then
            // the result merges onto the canvas.
            canvas.restoreToCount(saveC);
        } else {
            super.dispatchDraw(canvas); // Draw children normally
        }
    }

    private void configureMaskBounds() {
        int vwidth = getMeasuredWidth();
        int vheight = getMeasuredHeight();

        if (vwidth == 0 || vheight == 0 || mDrawMaskDrawable == null) {
            return;
        }

        // Bounds cover the full measured size including padding; the clip in dispatchDraw trims
        // the padding area.
        Rect drawMaskBounds = new Rect(0, 0, vwidth, vheight);
        mDrawMaskDrawable.setBounds(drawMaskBounds);

        if (mRetainMode) {
            mTempDrawBitmap = Bitmap.createBitmap(vwidth, vheight, Bitmap.Config.ARGB_8888);
            mCanvas.setBitmap(mTempDrawBitmap);
        } else if (mTempDrawBitmap != null) {
            mTempDrawBitmap.recycle();
            mTempDrawBitmap = null;
        }
    }
}
