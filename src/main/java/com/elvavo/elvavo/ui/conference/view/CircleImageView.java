/*
 * Draws the view's image cropped to a circle, with an optional solid fill under it and an optional
 * stroked ring over it. Each image setter turns the current drawable into a Bitmap through
 * drawableToBitmap. updateDrawing then rebuilds the shader, the paints and both circles from the
 * view size, padding and border settings. updateShaderMatrix scales the bitmap to cover the inner
 * circle, and onDraw only paints the precomputed circles. Redraw requests that arrive before the
 * constructor has finished are held in initialized and pendingSetup until setup runs them.
 */
package com.elvavo.elvavo.ui.conference.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvavo.elvavo.core.R;

public class CircleImageView extends AppCompatImageView {

    /**
     * The only scale type this view accepts; getScaleType always reports it.
     */
    private static final ImageView.ScaleType defaultScaleType = CircleImageView.ScaleType.FIT_CENTER;
    private static final Bitmap.Config defaultBitmapConfig = Bitmap.Config.ARGB_8888;

    private Bitmap bitmap;

    private BitmapShader shader;

    private int bitmapWidth;
    private int bitmapHeight;

    private float circleRadius;
    private float borderRadius;

    private ColorFilter colorFilter;

    /**
     * Alpha on the 0–255 Paint scale that updateDrawing applies to the image, border and text
     * paints; setImageAlpha replaces it.
     */
    private int imageAlpha = 85;

    /**
     * Neither flag has an initializer. A pendingSetup set to true by updateDrawing while the
     * superclass constructor runs is therefore not reset by field initialization, and it survives
     * until setup.
     */
    private boolean initialized;
    private boolean pendingSetup;


    /**
     * borderRect is the centred square inside the padding, and imageRect is that square, inset for
     * the border unless the border overlays the image.
     */
    private final RectF imageRect = new RectF();
    private final RectF borderRect = new RectF();

    private final Matrix shaderMatrix = new Matrix();
    private final Paint imagePaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final Paint textPaint = new Paint();


    // configurable properties
    private int borderColor = Color.BLACK;
    private int borderWidth = 0;
    private int fillColor = Color.TRANSPARENT;

    private boolean borderOverlay;

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Styled values are read by position within the CircleImageView styleable: border width,
        // border color, border overlay, then fill color.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                R.styleable.CircleImageView, defStyleAttr, 0);

        borderWidth = styledAttributes.getDimensionPixelSize(
                0, 0);
        borderColor = styledAttributes.getColor(1,
                Color.BLACK);
        borderOverlay = styledAttributes.getBoolean(2,
                false);

        fillColor = styledAttributes.getColor(3, Color.TRANSPARENT);

        styledAttributes.recycle();

        // setup runs last, so any deferred redraw uses the attribute values loaded above.
        setup();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void setup() {
        // The setScaleType override below only validates and never forwards, so the real scale
        // type must be set through super here.
        super.setScaleType(defaultScaleType);
        initialized = true;

        if (pendingSetup) {
            updateDrawing();
            pendingSetup = false;
        }
    }


    @Override
    public CircleImageView.ScaleType getScaleType() {
        return defaultScaleType;
    }

    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        // FIT_CENTER is accepted silently without being applied; any other value throws.
        if (scaleType != defaultScaleType) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // Only true is rejected; false is ignored.
        if (adjustViewBounds) {
            throw new IllegalArgumentException("adjustViewBounds not supported.");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is taken from each spec whatever its mode, so wrap_content gets the full size
        // the parent offers, and an UNSPECIFIED spec may give 0.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a bitmap nothing is painted, not even the fill or the border.
        if (bitmap == null) {
            return;
        }

        // The fill shares the image circle's centre and radius and is drawn first, so it shows
        // through transparent image pixels.
        if (fillColor != Color.TRANSPARENT) {
            canvas.drawCircle(imageRect.centerX(), imageRect
                    .centerY(), circleRadius, fillPaint);
        }

        canvas.drawCircle(imageRect.centerX(), imageRect
                .centerY(), circleRadius, imagePaint);
        // The stroke is centred on borderRadius, so half the border width lies on each side of
        // that circle.
        if (borderWidth > 0) {
            canvas.drawCircle(borderRect.centerX(), borderRect
                    .centerY(), borderRadius, borderPaint);
        }
    }

    /**
     * Converts 9 density-independent pixels to pixels, rounded to nearest; at density 2.0 this
     * gives (int)(18 + 0.5) = 18, and at 1.5 it gives (int)(13.5 + 0.5) = 14.
     */
    private int computeTextSize() {
        Resources resources = this.getContext().getResources();
        float mDensity = resources.getDisplayMetrics().density;
        return (int) (9 * mDensity + 0.5f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both circles and the shader matrix depend on the view size, so they are recomputed
        // whenever it changes.
        updateDrawing();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        updateDrawing();
    }

    @Override
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        super.setPaddingRelative(start, top, end, bottom);
        updateDrawing();
    }

    /**
     * Only the colour changes, so no geometry is rebuilt; updateDrawing also reapplies
     * borderColor, so the two stay consistent.
     */
    public void setBorderColor(int borderColor) {
        if (borderColor == this.borderColor) {
            return;
        }

        this.borderColor = borderColor;
        borderPaint.setColor(this.borderColor);
        invalidate();
    }

    /**
     * Returns the fill color applied to the circle shape.
     */
    @Deprecated
    public int getFillColor() {
        return fillColor;
    }

    /**
     * Sets the fill color applied to the circle shape.
     *
     * @param fillColor the color to be used to fill the circle
     */
    @Deprecated
    public void setFillColor(int fillColor) {
        if (fillColor == this.fillColor) {
            return;
        }

        this.fillColor = fillColor;
        fillPaint.setColor(fillColor);
        invalidate();
    }

    /**
     * Border width changes both radii and the image inset, so a full rebuild is needed.
     */
    public void setBorderWidth(int borderWidth) {
        if (borderWidth == this.borderWidth) {
            return;
        }

        this.borderWidth = borderWidth;
        updateDrawing();
    }

    @Override
    public void setImageAlpha(int alpha) {
        // There is no equality check, so every call rebuilds the paints and geometry.
        imageAlpha = alpha;
        updateDrawing();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // super runs first so that getDrawable inside updateBitmap returns the new drawable; the
        // three setters below follow the same order.
        super.setImageBitmap(bm);
        updateBitmap();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBitmap();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateBitmap();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateBitmap();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Compared by reference; the filter is set on imagePaint and the view is redrawn without
        // touching geometry.
        if (colorFilter == this.colorFilter) {
            return;
        }

        this.colorFilter = colorFilter;
        applyColorFilter();
        invalidate();
    }

    @Override
    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    private void applyColorFilter() {
        // imagePaint is still null only while the superclass constructor is running, before field
        // initializers have executed.
        if (imagePaint != null) {
            imagePaint.setColorFilter(colorFilter);
        }
    }

    /**
     * A BitmapDrawable's own bitmap is reused directly. A ColorDrawable is painted into a 2×2
     * bitmap, which is enough for a single colour. Any other drawable is rendered at its intrinsic
     * size, and if that size is not positive, createBitmap throws and the method returns null, so
     * nothing is drawn.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;

            if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap.createBitmap(2, 2, defaultBitmapConfig);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), defaultBitmapConfig);
            }

            Canvas canvas = new Canvas(bitmap);
            // Bounds span the whole bitmap so that the drawable fills it rather than keeping its
            // previous bounds.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void updateBitmap() {
        this.bitmap = drawableToBitmap(getDrawable());
        updateDrawing();
    }

    private void updateDrawing() {
        // Called during the superclass constructor; the request is deferred until setup.
        if (!initialized) {
            pendingSetup = true;
            return;
        }

        // The view has not been laid out yet; onSizeChanged will call this again.
        if (this.getWidth() == 0 && this.getHeight() == 0) {
            return;
        }

        // Redraws so that onDraw, seeing no bitmap, paints nothing.
        if (this.bitmap == null) {
            invalidate();
            return;
        }


        // CLAMP repeats the edge pixels wherever the scaled bitmap does not reach.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setStrokeWidth(1);
        textPaint.setColor(Color.WHITE);
        textPaint.setAlpha(imageAlpha);
        textPaint.setTextSize(computeTextSize());
        textPaint.setTextAlign(Paint.Align.CENTER);

        imagePaint.setAntiAlias(true);
        imagePaint.setAlpha(imageAlpha);
        imagePaint.setShader(shader);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setAlpha(imageAlpha);
        borderPaint.setStrokeWidth(borderWidth);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);

        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();

        borderRect.set(getContentRect());

        // Subtracting borderWidth keeps the centred stroke inside the square: a 100px square with
        // a 4px border gives a radius of 48, and the stroke spans 46 to 50 from the centre.
        borderRadius = Math.min((borderRect.height() - borderWidth) / 2.0f, (borderRect.width() - borderWidth) / 2.0f);
        imageRect.set(borderRect);
        // The inset is one pixel less than the border. With a 100px square and a 4px border,
        // imageRect is 94px and circleRadius is 47, so the image runs one pixel under the stroke's
        // inner edge at 46.
        if (!borderOverlay && borderWidth > 0) {
            imageRect.inset(borderWidth - 1.0f, borderWidth - 1.0f);
        }
        circleRadius = Math.min(imageRect.height() / 2.0f, imageRect.width() / 2.0f);

        applyColorFilter();
        updateShaderMatrix();
        invalidate();
    }

    /**
     * Returns the largest square centred inside the padding; a 200×100 view without padding gives
     * a 100px side with left 50 and top 0.
     */
    private RectF getContentRect() {
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        int sideLength = Math.min(availableWidth, availableHeight);

        float left = getPaddingLeft() + (availableWidth - sideLength) / 2f;
        float top = getPaddingTop() + (availableHeight - sideLength) / 2f;

        return new RectF(left, top, left + sideLength, top + sideLength);
    }

    private void updateShaderMatrix() {
        float scale;
        float dx = 0;
        float dy = 0;

        // Resets to identity so that scale and translation do not accumulate across calls.
        shaderMatrix.set(null);

        // Compares aspect ratios by cross-multiplying and scales so the bitmap covers the rect,
        // then centres it. A 200×100 bitmap in a 94px rect takes scale 94/100 = 0.94, which makes
        // it 188 wide, so dx = (94 - 188) / 2 = -47.
        if (bitmapWidth * imageRect.height() > imageRect.width() * bitmapHeight) {
            scale = imageRect.height() / (float) bitmapHeight;
            dx = (imageRect.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = imageRect.width() / (float) bitmapWidth;
            dy = (imageRect.height() - bitmapHeight * scale) * 0.5f;
        }

        shaderMatrix.setScale(scale, scale);
        // The offset is rounded to whole pixels and shifted by the rect's top-left, so the shader
        // lines up with imageRect in view coordinates.
        shaderMatrix.postTranslate((int) (dx + 0.5f) + imageRect.left, (int) (dy + 0.5f) + imageRect.top);
        shader.setLocalMatrix(shaderMatrix);
    }

    /**
     * Calls super for listener and accessibility handling, then reports the click as handled even
     * when no listener is set.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

}
