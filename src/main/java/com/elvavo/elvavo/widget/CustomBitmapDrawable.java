/*
 * BitmapDrawable over a BitmapWrapper whose own width and height may differ from its bitmap's.
 * Only the region from 0,0 to the wrapper's size is drawn, scaled into a destination rect placed
 * in the bounds by gravity. The intrinsic size is that region scaled from the bitmap's density to
 * the display density. Bounds and gravity changes set needsLayout, so the next draw recomputes the
 * destination rect. When the paint has a shader, draw fills the whole bounds rect with it instead.
 * A wrapper holding a null bitmap makes the constructor throw.
 */
package com.elvavo.elvavo.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.GravityCompat;
import android.view.Gravity;

import com.elvavo.Log;
import com.elvavo.elvavo.utils.BitmapWrapper;

import java.util.Locale;

public class CustomBitmapDrawable extends BitmapDrawable {
    private static final String TAG = "CustomBitmapDrawable";

    private BitmapWrapper bitmapWrapper;

    /**
     * Display densityDpi from the resources, or 160 when no resources are given.
     */
    private int targetDensity;

    private int intrinsicWidth;
    private int intrinsicHeight;

    /**
     * Destination rect, reused across draws and recomputed only when needsLayout is set.
     */
    private final Rect destBounds = new Rect();
    private Rect sourceBounds;
    private int gravity;
    Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
    Shader.TileMode tileModeX = null;
    Shader.TileMode tileModeY = null;
    private boolean needsLayout;
    /**
     * When non-null, the next bounds change or shader draw resets the shader's local matrix to
     * shaderMatrix and clears this.
     */
    private Matrix shaderMatrixDirty;
    private Matrix shaderMatrix;

    /**
     * Create drawable from a bitmap, setting initial target density based on
     * the display metrics of the resources.
     */

    public CustomBitmapDrawable(Resources res, BitmapWrapper bitmap) {
        // The superclass call comes first, so the null check runs only after the bitmap is handed
        // to BitmapDrawable.
        super(res, bitmap.bitmap);

        bitmapWrapper = bitmap;
        if (bitmapWrapper.bitmap == null) {
            throw new RuntimeException("Bitmap is null");
        }

        if (res != null) {
            // DisplayMetrics.DENSITY_DEFAULT = 160
            targetDensity = res.getDisplayMetrics().densityDpi;
        } else {
            targetDensity = 160;
        }

        computeBitmapSize();
    }

    /**
     * The intrinsic size is the wrapper's size scaled from the bitmap's density to the target
     * density. sourceBounds covers the wrapper's unscaled size in bitmap pixels.
     */
    private void computeBitmapSize() {
        if (bitmapWrapper != null) {
            Log.debug(TAG,
                    String.format(Locale.US,
                            "computeBitmapSize: bitmapWrapperWidth=%d, bitmapDensity=%d, targetDensity=%d",
                            bitmapWrapper.getWidth(), bitmapWrapper.bitmap.getDensity(), targetDensity));

            intrinsicWidth = scaleToDensity(bitmapWrapper.getWidth(),
                    bitmapWrapper.bitmap.getDensity(), targetDensity);
            intrinsicHeight = scaleToDensity(bitmapWrapper.getHeight(),
                    bitmapWrapper.bitmap.getDensity(), targetDensity);

            if (sourceBounds == null) {
                sourceBounds = new Rect();
            }
            sourceBounds.set(0, 0, bitmapWrapper.getWidth(), bitmapWrapper.getHeight());
        }
    }

    /**
     * Rounds to nearest: 100 px from 480 to 320 dpi gives (32000 + 240) / 480 = 67, where exact
     * division gives 66.67. A zero density, or equal densities, returns pixels unchanged.
     */
    private int scaleToDensity(int pixels, int sdensity, int tdensity) {
        if (sdensity == 0 || tdensity == 0 || sdensity == tdensity) {
            return pixels;
        }

        return (pixels * tdensity + (sdensity >> 1)) / sdensity;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    /**
     * Marks the layout stale so the next draw recomputes destBounds.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        needsLayout = true;

        Shader shader = paint.getShader();
        if (shader != null && shaderMatrixDirty != null) {
            shaderMatrixDirty = null;
            if (shaderMatrix == null) {
                shaderMatrix = new Matrix();
            }
            shader.setLocalMatrix(shaderMatrix);
        }
    }

    /**
     * Defines the gravity for the drawable. The gravity indicates where to
     * position the drawable in its container if the drawable is smaller than
     * the container.
     *
     * @param gravity the gravity
     * @see #getGravity()
     */
    @Override
    public void setGravity(int gravity) {
        // Only a different value invalidates, so setting the same gravity again causes no redraw.
        if (this.gravity != gravity) {
            this.gravity = gravity;
            needsLayout = true;
            invalidateSelf();
        }
    }

    /**
     * Returns the gravity used to position the drawable in its container.
     *
     * @return the gravity
     * @see #setGravity(int)
     */
    @Override
    public int getGravity() {
        return gravity;
    }

    @Override
    public int getOpacity() {
        // Opaque only with FILL gravity, a bitmap without alpha and full paint alpha; the default
        // gravity of 0 is not FILL, so the result is translucent until gravity is set.
        if (gravity != Gravity.FILL) {
            return PixelFormat.TRANSLUCENT;
        }

        final Bitmap bitmap = bitmapWrapper.bitmap;
        return (bitmap == null || bitmap.hasAlpha() || paint.getAlpha() < 255) ?
                PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = bitmapWrapper.bitmap;
        if (bitmap != null) {
            // destBounds starts as the full bounds; the plain-bitmap path then narrows it.
            if (needsLayout) {
                copyBounds(destBounds);
            }

            Shader shader = paint.getShader();
            if (shader == null) {
                if (needsLayout) {
                    // Places a rect of the intrinsic size inside the bounds according to gravity,
                    // using layout direction 0 (left to right).
                    GravityCompat.apply(gravity, intrinsicWidth, intrinsicHeight,
                            getBounds(), destBounds, 0);
                    needsLayout = false;
                }
                // Scales the wrapper's region of the bitmap into destBounds.
                canvas.drawBitmap(bitmap, sourceBounds, destBounds, paint);
            } else {
                if (needsLayout) {
                    copyBounds(destBounds);
                    needsLayout = false;
                }

                if (shaderMatrixDirty != null) {
                    shaderMatrixDirty = null;
                    if (shaderMatrix == null) {
                        shaderMatrix = new Matrix();
                    }
                    shader.setLocalMatrix(shaderMatrix);
                }

                // With a shader, the full bounds rect is filled and gravity plays no part.
                canvas.drawRect(destBounds, paint);
            }
        }
    }
}
