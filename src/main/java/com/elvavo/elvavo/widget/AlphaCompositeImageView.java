/*
 * An ImageView that can draw its image through a mask drawable using Porter-Duff compositing.
 * Setting a mask switches the view into masked mode, which swaps the padding applied to the base
 * view from the normal set to the mask set. In masked mode onDraw paints the mask into an
 * offscreen layer and then draws a bitmap image with a SRC_IN paint, so the image shows only where
 * the mask has alpha. configureMaskBounds sizes and shifts the mask to match where the scale type
 * places the image, and it is run from setFrame, setImageDrawable and setDrawMaskDrawable.
 * Measuring uses its own routine based on locally stored minimum and maximum sizes. A size hint
 * can show a grey placeholder until the real drawable arrives, and bitmaps can optionally be
 * recycled when replaced or on detach.
 */
package com.elvavo.elvavo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvavo.Log;
import com.elvavo.elvavo.core.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AlphaCompositeImageView extends ImageView {
	private static final String DEBUG_TAG = AlphaCompositeImageView.class.getSimpleName();

	/**
	 * Paint for the image bitmap in masked mode; configureMaskBounds gives it SRC_IN once both a
	 * drawable and a mask exist, and until then it draws with default blending.
	 */
	private Paint mPDuffImagePaint;
	private Paint mPDuffMaskPaint;

	private Drawable mDrawMaskDrawable;
	/**
	 * Translation applied only to the mask; configureMaskBounds recomputes it for CENTER,
	 * CENTER_CROP and CENTER_INSIDE and leaves it as it is for other scale types.
	 */
	private Matrix mDrawMaskMatrix;

	/**
	 * When true and aspect fitting applies, superOnMeasure starts from the max width and height
	 * instead of the drawable size, then shrinks one side to the drawable's aspect.
	 */
	private boolean saturateToMax;
	/**
	 * Either flag lets configureMaskBounds run; drawable or mask changes set this one, and
	 * setFrame sets the size flag.
	 */
	private boolean mDrawableChangedFlag;
	private boolean mSizeChangedFlag;
	/**
	 * True while a mask is set; it selects which padding set goes to the base view, which padding
	 * superOnMeasure adds, and which draw path onDraw takes.
	 */
	private boolean mMaskedMode;
	/**
	 * Set by setDrawableDimensionHint and cleared by the next setImageDrawable; while set, the
	 * next swap keeps the layout and onDraw makes no offscreen layer.
	 */
	private boolean mHinting;
	/**
	 * Mirrored locally so superOnMeasure can read it through the overridden getter.
	 */
	private boolean mAdjustViewBounds;
	private boolean mAutoReleaseMemoryEnabled;

	/**
	 * Padding the caller asked for; pushed to the base view only when not in masked mode.
	 */
	private int mNormalPaddingTop;
	private int mNormalPaddingLeft;
	private int mNormalPaddingRight;
	private int mNormalPaddingBottom;

	/**
	 * Padding used instead in masked mode, both as the view padding and for the clip and offset in
	 * onDraw.
	 */
	private int mMaskPaddingTop;
	private int mMaskPaddingLeft;
	private int mMaskPaddingRight;
	private int mMaskPaddingBottom;

	/**
	 * Kept only here and read by superOnMeasure; they stay 0 until a setter is called.
	 */
	private int mMaxWidth;
	private int mMaxHeight;

	/**
	 * From XML attributes or the setters; getSuggestedMinimumWidth and getSuggestedMinimumHeight
	 * build on them.
	 */
	private int mMinWidth;
	private int mMinHeight;

	/**
	 * Last bitmap passed to setImageBitmap while auto release was on; it is recycled when replaced
	 * or on detach.
	 */
	private Bitmap lastKnownBitmap;

	/**
	 * Handles to private ImageView members, looked up on the first hinted swap and reused
	 * afterwards.
	 */
	private Field mUriField;
	private Field mResourceField;

	private Method mUpdateDrawableMethod;

	/**
	 * Code-only constructor: no mask is read, so the view starts unmasked and draws as a plain
	 * ImageView.
	 */
	public AlphaCompositeImageView(Context context) {
		super(context);
		mDrawMaskDrawable = null;
		mDrawMaskMatrix = new Matrix();
		saturateToMax = true;
		mMaskedMode = false;
		mHinting = false;
		mAutoReleaseMemoryEnabled = false;
		lastKnownBitmap = null;

		initialize();
	}

	public AlphaCompositeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mDrawMaskDrawable = null;
		mDrawMaskMatrix = new Matrix();
		saturateToMax = true;
		mMaskedMode = false;
		mHinting = false;
		mAutoReleaseMemoryEnabled = false;
		lastKnownBitmap = null;

		if (attrs != null) {
			// Attributes are read by index: 0 the mask drawable, 1 and 2 the min width and height,
			// 3 to 6 the mask padding left, right, top and bottom.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AlphaCompositeView);
			mDrawMaskDrawable = a.getDrawable(0);

			mMinWidth = a.getDimensionPixelSize(1, 0);
			mMinHeight = a.getDimensionPixelSize(2, 0);

			int maskPaddingBottom = a.getDimensionPixelSize(6, 0);
			int maskPaddingLeft = a.getDimensionPixelSize(3, 0);
			int maskPaddingRight = a.getDimensionPixelSize(4, 0);
			int maskPaddingTop = a.getDimensionPixelSize(5, 0);

			// Normal padding must be captured before setMaskPadding, because that call runs
			// resolvePadding_2, which pushes the normal set to the base view while masked mode is
			// still off.
			mNormalPaddingTop = getPaddingTop();
			mNormalPaddingLeft = getPaddingLeft();
			mNormalPaddingRight = getPaddingRight();
			mNormalPaddingBottom = getPaddingBottom();
			setMaskPadding(maskPaddingLeft, maskPaddingTop, maskPaddingRight, maskPaddingBottom);

			a.recycle();
		}

		// initialize re-reads the view padding as the normal set; the normal set was applied just
		// above, so the values are kept.
		initialize();

		// A mask from XML turns on masked mode only now, swapping the mask padding into the view.
		if (mDrawMaskDrawable != null) {
			mMaskedMode = true;
			resolvePadding_2();
		}
	}

	public AlphaCompositeImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Every constructor calls this: it creates both paints and records the current view padding as
	 * the normal set.
	 */
	private void initialize() {
		mPDuffMaskPaint = new Paint();
		mPDuffImagePaint = new Paint();
		mPDuffMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		mNormalPaddingTop = getPaddingTop();
		mNormalPaddingLeft = getPaddingLeft();
		mNormalPaddingRight = getPaddingRight();
		mNormalPaddingBottom = getPaddingBottom();
	}

	/**
	 * Enable the auto memory release. If enabled, the previously set bitmap will be recycled during setImageBitmap(Bitmap) and onDetachedFromWindow()
	 */
	public void setAutoReleaseMemoryEnabled(boolean enable) {
		this.mAutoReleaseMemoryEnabled = enable;
	}

	/**
	 * The new bitmap is installed first, then the previous one is recycled; setting the same
	 * bitmap again recycles nothing.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (mAutoReleaseMemoryEnabled) {
			if (lastKnownBitmap != bm) releaseMemory();
			// Mark the lastKnownBitmap no matter the setImageBitmap(bm) is successful or not
			lastKnownBitmap = bm;
		}
	}

	/**
	 * With auto release, detaching recycles the last bitmap given to setImageBitmap.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mAutoReleaseMemoryEnabled) releaseMemory();
	}

	/**
	 * Exceptions from recycle are ignored, and the reference is cleared either way.
	 */
	private void releaseMemory() {
		if (lastKnownBitmap != null) {
			if (!lastKnownBitmap.isRecycled()) {
				try {
					lastKnownBitmap.recycle();
				} catch (Exception e) {
				}
			}
			lastKnownBitmap = null;
		}
	}

	/**
	 * A drawable set while a hint placeholder shows is swapped through ImageView's private state:
	 * mResource and mUri are cleared and updateDrawable is invoked directly, so layout is
	 * requested only when the aspect ratio changed. Any reflection failure falls back to the
	 * normal setter.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		Drawable current = getDrawable();

		if (drawable != null && current != null && mHinting) {
			int newDimenWidth = drawable.getIntrinsicWidth();
			int newDimenHeight = drawable.getIntrinsicHeight();
			int currentDimenWidth = current.getIntrinsicWidth();
			int currentDimenHeight = current.getIntrinsicHeight();
			// Setting the same drawable while hinting does nothing except clear the hint.
			if (current != drawable) {
				// Swap the drawable through ImageView internals so the hinted layout is kept
				if (mUriField == null || mResourceField == null) {
					try {
						mResourceField = ImageView.class.getDeclaredField("mResource");
						mResourceField.setAccessible(true);
					} catch (NoSuchFieldException e) {
						Log.e(DEBUG_TAG, "oh no!", e);
						super.setImageDrawable(drawable);
						return;
					}
					try {
						mUriField = ImageView.class.getDeclaredField("mUri");
						mUriField.setAccessible(true);
					} catch (NoSuchFieldException e) {
						Log.e(DEBUG_TAG, "oh no!", e);
						super.setImageDrawable(drawable);
						return;
					}
				}

				try {
					mResourceField.setInt(this, 0);
				} catch (IllegalAccessException e) {
					Log.e(DEBUG_TAG, "oh no!", e);
					super.setImageDrawable(drawable);
					return;
				}

				try {
					mUriField.set(this, null);
				} catch (IllegalAccessException e) {
					Log.wtf(DEBUG_TAG, "oh no!", e);
					super.setImageDrawable(drawable);
					return;
				}

				if (mUpdateDrawableMethod == null) {
					try {
						mUpdateDrawableMethod = ImageView.class.getDeclaredMethod("updateDrawable", Drawable.class);
						mUpdateDrawableMethod.setAccessible(true);
					} catch (NoSuchMethodException e) {
						Log.wtf(DEBUG_TAG, "oh no!");
						super.setImageDrawable(drawable);
						return;
					}
				}

				try {
					mUpdateDrawableMethod.invoke(this, drawable);
				} catch (Exception e) {
					Log.wtf(DEBUG_TAG, "oh no!");
					super.setImageDrawable(drawable);
					return;
				}

				// Zero height uses the width as the ratio, e.g. 50x0 gives 50. Example: a 300x200
				// placeholder (1.5) replaced by 600x400 (1.5) only redraws, while 600x600 (1.0)
				// also requests layout.
				float currentRatio;
				if (currentDimenHeight == 0) {
					Log.e("currentDimenHeight is 0!!");
					currentRatio = currentDimenWidth;
				} else {
					currentRatio = (currentDimenWidth * 1.0f / currentDimenHeight);
				}

				float newRatio;
				if (newDimenHeight == 0) {
					Log.e("newDimenHeight is 0!!");
					newRatio = newDimenWidth;
				} else {
					newRatio = (newDimenWidth * 1.0f / newDimenHeight);
				}

				if (currentRatio != newRatio) {
					requestLayout();
				}
				invalidate();
			}
		} else {
			super.setImageDrawable(drawable);
		}

		// Every call ends the hint, including the call made by setDrawableDimensionHint itself,
		// which turns the hint back on afterwards.
		mHinting = false;
		// Any change, from null, to null or to another drawable by equals, marks the drawable
		// changed and re-fits the mask bounds.
		if (current == null && drawable != null || current != null && !current.equals(drawable)) {
			mDrawableChangedFlag = true;
			configureMaskBounds();
		}
	}

	/**
	 * A resource id of 0 removes the mask.
	 */
	public void setDrawMaskResource(int resId) {
		if (resId != 0) {
			setDrawMaskDrawable(getResources().getDrawable(resId));
		} else {
			setDrawMaskDrawable(null);
		}
	}

	/**
	 * Padding sets are swapped and layout requested only when masked mode actually flips. A mask
	 * that is new by equals is also re-fitted, while removing the mask marks nothing changed.
	 */
	public void setDrawMaskDrawable(Drawable drawMaskDrawable) {

		if (drawMaskDrawable == null) {
			/* remove mask */
			mDrawMaskDrawable = null;
			if (mMaskedMode) {
				mMaskedMode = false;
				resolvePadding_2();
				requestLayout();
			}

			mMaskedMode = false;
		} else {
			if (!mMaskedMode) {
				mMaskedMode = true;
				resolvePadding_2();
				requestLayout();
			}

			mMaskedMode = true;
			if (!drawMaskDrawable.equals(mDrawMaskDrawable)) {
				mDrawMaskDrawable = drawMaskDrawable;
				mDrawableChangedFlag = true;
				configureMaskBounds();
			}
		}
	}

	/**
	 * The larger of the local minimum and the background's minimum; superOnMeasure relies on this.
	 */
	@Override
	protected int getSuggestedMinimumHeight() {
		Drawable bkgDrawable = getBackground();
		return (bkgDrawable == null ? mMinHeight : Math.max(mMinHeight, bkgDrawable.getMinimumHeight()));
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		Drawable bkgDrawable = getBackground();
		return (bkgDrawable == null ? mMinWidth : Math.max(mMinWidth, bkgDrawable.getMinimumWidth()));
	}

	@Override
	public int getMinimumHeight() {
		return mMinHeight;
	}

	/**
	 * Only the local value changes, followed by a relayout.
	 */
	@Override
	public void setMinimumHeight(int minHeight) {
		mMinHeight = minHeight;
		requestLayout();
	}

	@Override
	public int getMinimumWidth() {
		return mMinWidth;
	}

	@Override
	public void setMinimumWidth(int minWidth) {
		mMinWidth = minWidth;
		requestLayout();
	}

	@Override
	public boolean getAdjustViewBounds() {
		return mAdjustViewBounds;
	}

	/**
	 * Kept locally and also passed to ImageView.
	 */
	@Override
	public void setAdjustViewBounds(boolean adjustViewBounds) {
		mAdjustViewBounds = adjustViewBounds;
		super.setAdjustViewBounds(adjustViewBounds);
	}

	@Override
	public int getMaxWidth() {
		return mMaxWidth;
	}

	/**
	 * Not passed to ImageView and no layout is requested; it takes effect at the next measure.
	 */
	@Override
	public void setMaxWidth(int maxWidth) {
		mMaxWidth = maxWidth;
	}

	@Override
	public int getMaxHeight() {
		return mMaxHeight;
	}

	@Override
	public void setMaxHeight(int maxHeight) {
		mMaxHeight = maxHeight;
	}

	/**
	 * Public padding calls update only the normal set; in masked mode the view keeps the mask
	 * padding until the mask is removed.
	 */
	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		mNormalPaddingTop = top;
		mNormalPaddingLeft = left;
		mNormalPaddingRight = right;
		mNormalPaddingBottom = bottom;
		resolvePadding_2();
	}

	/**
	 * Stored mask padding reaches the view only while masked mode is on.
	 */
	public void setMaskPadding(int left, int top, int right, int bottom) {
		mMaskPaddingTop = top;
		mMaskPaddingLeft = left;
		mMaskPaddingRight = right;
		mMaskPaddingBottom = bottom;
		resolvePadding_2();
	}

	/**
	 * super.setPadding bypasses the override, so pushing the active set does not overwrite the
	 * stored normal set.
	 */
	private void resolvePadding_2() {
		if (mMaskedMode) {
			super.setPadding(mMaskPaddingLeft, mMaskPaddingTop, mMaskPaddingRight, mMaskPaddingBottom);
		} else {
			super.setPadding(mNormalPaddingLeft, mNormalPaddingTop, mNormalPaddingRight, mNormalPaddingBottom);
		}
	}

	/**
	 * The placeholder height is the larger of the minimum height and width, and its width is that
	 * times the ratio; e.g. min 100x80 and ratio 1.5 give 150x100. The hint flag is set after
	 * setImageDrawable because that call clears it.
	 */
	public void setDrawableDimensionHint(float hintWidthHeightRatio) {
		final int dimen = Math.max(getMinimumHeight(), getMinimumWidth());

		final int height = dimen;
		final int width = (int) (dimen * hintWidthHeightRatio);

		Drawable d = new HintColorDrawable(getResources().getColor(com.elvavo.elvavo.R.color.new_grey), width, height);
		setImageDrawable(d);

		mHinting = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// ImageView's own measuring is replaced entirely.
		superOnMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Records whether the frame changed, then re-fits the mask; configureMaskBounds returns at
	 * once if no flag is set.
	 */
	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		mSizeChangedFlag = changed;
		configureMaskBounds();
		return changed;
	}

	/**
	 * Masked drawing paints the mask first, then the image over it. A bitmap image uses the SRC_IN
	 * paint, so it shows only where the mask has alpha, while other drawables draw normally over
	 * the mask.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (!mMaskedMode) {
			super.onDraw(canvas);
		} else {
			Drawable drawable = getDrawable();
			if (drawable == null) {
				return;
			}

			// A drawable with a zero intrinsic side draws nothing, mask included.
			if (drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
				return; // nothing to draw (empty bounds)
			}

			Matrix m = getImageMatrix();
			boolean ptp = true;
			// getCropToPadding exists from API 16; below that the padding clip is always applied.
			if (Build.VERSION.SDK_INT >= 16) {
				ptp = getCropToPadding();
			}

			final int rightOf = getRight();
			final int leftOf = getLeft();
			final int bottomOf = getBottom();
			final int topOf = getTop();

			// The mask padding is used directly, matching the padding that masked mode pushed into
			// the view.
			final int paddingTop = mMaskPaddingTop;
			final int paddingLeft = mMaskPaddingLeft;
			final int paddingRight = mMaskPaddingRight;
			final int paddingBottom = mMaskPaddingBottom;

			// One restoreToCount at the end drops the layer, the clip, the offset and the image
			// matrix together.
			int saveCount = canvas.getSaveCount();

			// enable double-layer PorterDuff Composite
			if (mDrawMaskDrawable != null) {
				if (!mHinting) {
					// While hinting no layer is made, so the mask and the placeholder draw
					// straight onto the canvas.
					canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), 255,
							Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
				}

				// The mask matrix applies to the mask only; it is restored before the clip and the
				// image matrix below.
				canvas.save();
				canvas.concat(mDrawMaskMatrix);
				mDrawMaskDrawable.draw(canvas);
				canvas.restore();
			}

			if (ptp) {
				final int scrollX = getScrollX();
				final int scrollY = getScrollY();

				// The clip is in view coordinates shifted by the scroll, and its size comes from
				// the frame minus the padding.
				canvas.clipRect(scrollX + paddingLeft, scrollY + paddingTop, scrollX + rightOf - leftOf - paddingRight, scrollY + bottomOf
						- topOf - paddingBottom);
			}

			if (paddingLeft > 0 || paddingTop > 0) {
				canvas.translate(paddingLeft, paddingTop);
			}

			if (m != null) {
				canvas.concat(m);
			}

			if (drawable instanceof BitmapDrawable) {
				Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
				// The compositing paint is used only when a layer was made; otherwise the bitmap
				// draws with no paint.
				if (mDrawMaskDrawable != null && !mHinting) {
					canvas.drawBitmap(bm, 0, 0, mPDuffImagePaint);
				} else {
					canvas.drawBitmap(bm, 0, 0, null);
				}
			} else {
				drawable.draw(canvas);
			}

			canvas.restoreToCount(saveCount);
		}
	}

	/**
	 * Content size is the drawable's intrinsic size raised to the suggested minimum and at least
	 * 1. Aspect fitting is considered only with adjust view bounds and only for sides whose spec
	 * is not EXACTLY.
	 */
	protected void superOnMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measureWidth = 0;
		int measureHeight = 0;
		boolean fitWidth = false;
		boolean fitHeight = false;
		float desiredAspect = 0.0f;

		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		Drawable drawable = getDrawable();

		if (drawable == null) {
			// If no drawable, its intrinsic size is 0.
			measureWidth = 0;
			measureHeight = 0;
		} else {
			final int dWidth = drawable.getIntrinsicWidth();
			final int dHeight = drawable.getIntrinsicHeight();

			measureWidth = Math.max(dWidth, getSuggestedMinimumWidth());
			measureHeight = Math.max(dHeight, getSuggestedMinimumHeight());

			if (measureWidth <= 0) {
				measureWidth = 1;
			}

			if (measureHeight <= 0) {
				measureHeight = 1;
			}

			if (getAdjustViewBounds()) {
				fitWidth = (widthSpecMode != MeasureSpec.EXACTLY);
				fitHeight = (heightSpecMode != MeasureSpec.EXACTLY);

				if (dWidth > 0 && dHeight > 0) {
					desiredAspect = (float) dWidth / (float) dHeight;
				}
			}
		}

		// masking-mode padding or normal padding
		final int pleft = mMaskedMode ? mMaskPaddingLeft : getPaddingLeft();
		final int pright = mMaskedMode ? mMaskPaddingRight : getPaddingRight();
		final int ptop = mMaskedMode ? mMaskPaddingTop : getPaddingTop();
		final int pbottom = mMaskedMode ? mMaskPaddingBottom : getPaddingBottom();

		int widthSize;
		int heightSize;

		final int maxWidth = getMaxWidth();
		final int maxHeight = getMaxHeight();

		// Padding comes from the mask set in masked mode and from the view otherwise; aspect
		// fitting needs a side that may fit and a known ratio.
		if ((fitWidth || fitHeight) && desiredAspect != 0) {
			// Padding is not added here. Example: max 400x300 with AT_MOST 500 specs and aspect 2
			// gives 400 and 300, then the height becomes 0.5 x 400 = 200, so the result is
			// 400x200.
			if (saturateToMax) {
				widthSize = resolveAdjustedSize(maxWidth, maxWidth, widthMeasureSpec);
				heightSize = resolveAdjustedSize(maxHeight, maxHeight, heightMeasureSpec);

				// Only a height larger than the width makes the width follow the height's aspect.
				if (widthSize < heightSize) {
					widthSize = (int) (heightSize * desiredAspect);
				} else {
					if (heightSize > widthSize) {
						heightSize = (int) ((1 / desiredAspect) * widthSize);
					} else if (desiredAspect < 1) {
						widthSize = (int) (heightSize * desiredAspect);
					} else {
						heightSize = (int) ((1 / desiredAspect) * widthSize);
					}
				}

			} else {
				// Starts from content plus padding, then tries to set the width to the content
				// height times the aspect.
				widthSize = resolveAdjustedSize(measureWidth + pleft + pright, maxWidth, widthMeasureSpec);
				heightSize = resolveAdjustedSize(measureHeight + ptop + pbottom, maxHeight, heightMeasureSpec);

				if (desiredAspect != 0.0f) {
					// See what our actual aspect ratio is
					final float actualAspect = (float) (widthSize - pleft - pright)
							/ (heightSize - ptop - pbottom);

					// Try adjusting width to be proportional to height
					if (Math.abs(actualAspect - desiredAspect) > 0.0000001 && fitWidth) {
						int newWidth = (int) ((heightSize - ptop - pbottom) * desiredAspect) + pleft + pright;

						// Allow the width to outgrow its original estimate
						// if height is fixed.
						if (!fitHeight) {
							widthSize = resolveAdjustedSize(newWidth, maxWidth, widthMeasureSpec);
						}

						// The aspect width is kept only when it fits within the resolved width.
						if (newWidth <= widthSize) {
							widthSize = newWidth;
						}
					}
				}
			}
		} else {
			// fully fixed,
			measureWidth += pleft + pright;
			measureHeight += ptop + pbottom;

			measureWidth = Math.max(measureWidth, getSuggestedMinimumWidth());
			measureHeight = Math.max(measureHeight, getSuggestedMinimumHeight());

			// Content plus padding, raised to the minimum, is resolved against each spec with no
			// child state bits.
			widthSize = ViewCompat.resolveSizeAndState(measureWidth, widthMeasureSpec, 0);
			heightSize = ViewCompat.resolveSizeAndState(measureHeight, heightMeasureSpec, 0);
		}

		setMeasuredDimension(widthSize, heightSize);
	}

	/**
	 * Example: desired 300, max 250 and AT_MOST 200 give 200. With EXACTLY, API levels above 10
	 * use the spec size as given, and older ones clamp the desired size to the max.
	 */
	private int resolveAdjustedSize(int desiredSize, int maxSize, int measureSpec) {
		int result = desiredSize;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		switch (specMode) {
		case MeasureSpec.UNSPECIFIED:
			/*
			 * Parent says we can be as big as we want. Just don't be larger
			 * than max size imposed on ourselves.
			 */
			result = Math.min(desiredSize, maxSize);
			break;
		case MeasureSpec.AT_MOST:
			// Parent says we can be as big as we want, up to
			// specSize.
			// Don't be larger than specSize, and don't be
			// larger than the max size imposed on ourselves.
			result = Math.min(Math.min(desiredSize, specSize), maxSize);
			break;
		case MeasureSpec.EXACTLY:
			// No choice. Do what we are told.
			if (Build.VERSION.SDK_INT > 10)
				result = specSize;
			else
				result = Math.min(desiredSize, maxSize);
			break;
		}
		return result;
	}

	/**
	 * Runs only when a change flag is set, both drawables exist, the paints are created and the
	 * view has been measured. It sets the image paint to SRC_IN and gives the mask bounds and a
	 * translation that cover where the image lands.
	 */
	private void configureMaskBounds() {
		if (!mDrawableChangedFlag && !mSizeChangedFlag) {
			return;
		}

		// setup
		Drawable drawable = getDrawable();
		if (null == drawable || null == mDrawMaskDrawable) {
			return;
		}

		/**
		 * From both the source drawable and the mask drawable, set up the
		 * mask bounds and matrix so that the mask acts on the drawn portion
		 * of the image
		 */

		if (mPDuffImagePaint == null) {
			// Guards calls made before initialize has created the paints.
			return;
		}

		if (mDrawMaskDrawable == null) {
			mPDuffImagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		} else {
			mPDuffImagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		}

		// Early return for any error conditions
		final int vwidth = getMeasuredWidth();
		final int vheight = getMeasuredHeight();
		// A view not yet measured is skipped; the flags stay set, so a later call fits the mask.
		if (vwidth == 0 || vheight == 0) {
			return;
		}

		int left, top, right, bottom;
		int dwidth, dheight;

		ImageView.ScaleType mScaleType = getScaleType();
		dwidth = drawable.getIntrinsicWidth();
		dheight = drawable.getIntrinsicHeight();

		left = top = 0;
		right = vwidth;
		bottom = vheight;

		// The mask spans the measured view, and the mask matrix is left unchanged.
		if (ImageView.ScaleType.MATRIX == mScaleType) {
			// When scale type is matrix, do nothing, just use the measured
			// dimen
		} else if (ImageView.ScaleType.CENTER == mScaleType) {
			// Center bitmap in view, no scaling.
			right = drawable.getIntrinsicWidth();
			bottom = drawable.getIntrinsicHeight();
			// Example: a 200x100 view with a 100x50 drawable gives a translation of (50, 25),
			// rounded half up, and bounds of 100x50.
			mDrawMaskMatrix.setTranslate((int) ((vwidth - dwidth) * 0.5f + 0.5f),
					(int) ((vheight - dheight) * 0.5f + 0.5f));
		} else if (ImageView.ScaleType.CENTER_CROP == mScaleType) {
			float scale;
			float dx = 0, dy = 0;

			// Example: a 200x100 view with a 400x100 drawable uses scale 1, dx -100 and bounds
			// 400x100.
			if (dwidth * vheight > vwidth * dheight) {
				scale = (float) vheight / (float) dheight;
				dx = (vwidth - dwidth * scale) * 0.5f;
			} else {
				scale = (float) vwidth / (float) dwidth;
				dy = (vheight - dheight * scale) * 0.5f;
			}

			right = (int) (dwidth * scale);
			bottom = (int) (dheight * scale);

			mDrawMaskMatrix.setTranslate(dx, dy);
		} else if (ImageView.ScaleType.CENTER_INSIDE == mScaleType) {
			float scale;
			float dx;
			float dy;

			// Example: a 200x100 view with a 400x400 drawable uses scale 0.25, dx 50, dy 0 and
			// bounds 100x100.
			if (dwidth <= vwidth && dheight <= vheight) {
				scale = 1.0f;
			} else {
				scale = Math.min((float) vwidth / (float) dwidth, (float) vheight / (float) dheight);
			}

			dx = (int) ((vwidth - dwidth * scale) * 0.5f + 0.5f);
			dy = (int) ((vheight - dheight * scale) * 0.5f + 0.5f);

			right = (int) (dwidth * scale);
			bottom = (int) (dheight * scale);

			mDrawMaskMatrix.setTranslate(dx, dy);
		} else {
			// For the other remaining types, align the resultant mask size
			// to the vwidth/vheight
			right = dwidth == 0 ? vwidth : dwidth * vwidth / dwidth;
			bottom = dheight == 0 ? vheight : dheight * vheight / dheight;
		}

		// Apply the computed bounds to the mask drawable
		Rect drawmaskBound = new Rect(left, top, right, bottom);

		// setBounds is called only when the bounds actually differ.
		if (!drawmaskBound.equals(mDrawMaskDrawable.getBounds())) {
			mDrawMaskDrawable.setBounds(drawmaskBound);
		}
	}

	/**
	 * A solid-colour drawable that reports a chosen intrinsic size, so measuring and the ratio
	 * check treat the placeholder as that size.
	 */
	private class HintColorDrawable extends ColorDrawable {
		private final int mIntrinsicWidth;
		private final int mIntrinsicHeight;

		public HintColorDrawable(int color, int intrinsicWidth, int intrinsicHeight) {
			super(color);
			mIntrinsicWidth = intrinsicWidth;
			mIntrinsicHeight = intrinsicHeight;
		}

		@Override
		public int getIntrinsicHeight() {
			return mIntrinsicHeight;
		}

		@Override
		public int getIntrinsicWidth() {
			return mIntrinsicWidth;
		}
	};
}
