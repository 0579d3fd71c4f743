/*
 * Measures and places the last child in the part of a centred circle that lies below a horizontal
 * line drawn innerRadius beneath the centre, and lays out all other children like a FrameLayout
 * using gravity and margins. onMeasure works out outerRadius, innerRadius, maxChildWidth and
 * maxChildHeight. onLayout then reads those fields, so a measure pass must come before each
 * layout. The inLayout flag drops requestLayout calls made while children are being placed. In
 * edit mode, onDraw paints both circles and the child's bounds so the geometry can be seen in the
 * layout preview.
 */
package com.elvavo.elvavo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elvavo.elvavo.core.R;

public class SegmentCircumscribedView extends FrameLayout {
    private int outerRadius;
    private int innerRadius;
    private int maxChildHeight;
    private int maxChildWidth;
    private boolean circleLayout;
    private boolean inLayout;
    Paint paint;
    private float ratio;

    public SegmentCircumscribedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // This default only holds when attrs is null; otherwise attribute index 0 replaces it with
        // its own default of false, and ratio stays 0 when there are no attrs, which makes
        // innerRadius 0.
        this.circleLayout = true;
        this.paint = new Paint();
        if(this.isInEditMode()) {
            // A ViewGroup normally skips onDraw, so drawing is switched on here only for edit
            // mode, where the preview outline is needed.
            this.setWillNotDraw(false);
        }

        if(attrs != null) {
            TypedArray tp = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SegmentCircumscribedView, 0, 0);
            this.circleLayout = tp.getBoolean(0, false);
            this.ratio = tp.getFloat(1, 0.45F);
            tp.recycle();
        }

    }

    public SegmentCircumscribedView(Context context) {
        this(context, (AttributeSet)null);
    }

    public SegmentCircumscribedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void requestLayout() {
        // While onLayout is placing children, layout requests they trigger are dropped instead of
        // scheduling another pass.
        if(!this.inLayout) {
            super.requestLayout();
        }

    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Nothing beyond FrameLayout's own measuring happens without the flag or without children.
        if(this.circleLayout && this.getChildCount() > 0) {
            int w = this.getMeasuredWidth();
            int h = this.getMeasuredHeight();
            // The circle fits the shorter side, so 300x200 gives outerRadius 100, and innerRadius
            // is 45 at the 0.45 default ratio.
            int side = w > h ? h : w;
            this.outerRadius = side / 2;
            this.innerRadius = (int)((float)this.outerRadius * this.ratio);
            int dist = this.outerRadius - this.innerRadius;
            // Twice sqrt(R² − r²) is the chord length at distance r from the centre: for R 100 and
            // r 45, sqrt(55 × 145) ≈ 89.3, so maxChord is 178.
            int maxChord = (int)(Math.sqrt((double)(dist * (2 * this.outerRadius - dist))) * 2.0D);
            double maxArea = 0.0D;
            this.maxChildHeight = 0;
            this.maxChildWidth = 0;

            // Search for the largest rectangle that fits into the circle segment below the inner circle
            for(int x = 0; x < maxChord; x += 10) {
                double ch = this.computeChordHeight(this.outerRadius, this.innerRadius, x);
                double area = (double)x * ch;
                if(area > maxArea) {
                    this.maxChildHeight = (int)ch;
                    this.maxChildWidth = x;
                    maxArea = area;
                }
            }

            // The last child's layout params must be
            // MarginLayoutParams.
            View child = this.getChildAt(this.getChildCount() - 1);
            ViewGroup.MarginLayoutParams childLp = (ViewGroup.MarginLayoutParams)child.getLayoutParams();
            // A MATCH_PARENT (−1) dimension gets an EXACTLY spec and anything else gets AT_MOST,
            // capping the child to the rectangle found above.
            int childWidthSpec = childLp.width == -1?MeasureSpec.makeMeasureSpec(this.maxChildWidth, 1073741824):MeasureSpec.makeMeasureSpec(this.maxChildWidth, -2147483648);
            int childHeightSpec = childLp.height == -1?MeasureSpec.makeMeasureSpec(this.maxChildHeight, 1073741824):MeasureSpec.makeMeasureSpec(this.maxChildHeight, -2147483648);
            child.measure(childWidthSpec, childHeightSpec);
        }

    }

    protected double computeChordHeight(int outer, int inner, int w) {
        // This equals sqrt(R² − (w/2)²) − inner: the height from the cut line down to the outer
        // circle at half-width w/2.
        return -((double)inner - Math.sqrt(Math.pow((double)outer, 2.0D) * 4.0D - Math.pow((double)w, 2.0D)) * 0.5D);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        this.inLayout = true;
        int count = this.getChildCount();
        int parentLeft = this.getPaddingLeft();
        int parentRight = right - left - this.getPaddingRight();
        int parentTop = this.getPaddingTop();
        int parentBottom = bottom - top - this.getPaddingBottom();

        for(int i = 0; i < count; ++i) {
            View child = this.getChildAt(i);
            // Only the last child gets the circle placement, which matches the child measured in
            // onMeasure.
            if(this.circleLayout && i == count - 1) {
                this.layoutCircleChild(child, parentLeft, parentTop, parentRight, parentBottom);
            } else {
                this.layoutRegularChild(child, parentLeft, parentTop, parentRight, parentBottom);
            }
        }

        this.inLayout = false;
    }

    private void layoutCircleChild(View child, int parentLeft, int parentTop, int parentRight, int parentBottom) {
        // Width minus half the width rounds the centre up, so a width of 101 gives 51.
        int originX = this.getWidth() - this.getWidth() / 2;
        int originY = this.getHeight() - this.getHeight() / 2;
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();
        LayoutParams lp = (LayoutParams)child.getLayoutParams();
        int gravity = lp.gravity;
        if(gravity == -1) {
            // An unset gravity (−1) falls back to START|TOP, the same default FrameLayout uses.
            gravity = 8388659;
        }

        int layoutDirection = this.getLayoutDirection();
        int absoluteGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);
        int verticalGravity = gravity & 112;
        int x;
        // In every branch x comes out as originX minus half the measured width, so the child is
        // centred, e.g. 150 − 55 = 95 for width 300 and child 110.
        switch(absoluteGravity & 7) {
            case 1:
                if(childWidth > this.maxChildWidth) {
                    x = (int)((double)originX - (double)child.getMeasuredWidth() / 2.0D);
                } else {
                    x = (int)((double)originX - (double)child.getMeasuredWidth() / 2.0D) + (child.getMeasuredWidth() - childWidth) / 2;
                }
                break;
            default:
                x = (int)((double)originX - (double)child.getMeasuredWidth() / 2.0D);
        }

        int x1 = x + child.getMeasuredWidth();
        int y;
        // Because childHeight is the measured height, every branch puts the top edge on the cut
        // line at originY + innerRadius.
        switch(verticalGravity) {
            case 16:
                if(childHeight > this.maxChildHeight) {
                    y = originY + this.innerRadius;
                } else {
                    y = originY + this.innerRadius + (childHeight - child.getMeasuredHeight()) / 2;
                }
                break;
            case 48:
                y = originY + this.innerRadius;
                break;
            case 80:
                if(childHeight > this.maxChildHeight) {
                    y = originY + this.innerRadius;
                } else {
                    y = originY + this.innerRadius + (childHeight - child.getMeasuredHeight());
                }
                break;
            default:
                y = originY + this.innerRadius;
        }

        int y1 = y + child.getMeasuredHeight();
        child.layout(x, y, x1, y1);
    }

    private void layoutRegularChild(View child, int parentLeft, int parentTop, int parentRight, int parentBottom) {
        // GONE (8) children are neither placed nor given bounds.
        if(child.getVisibility() == 8) {
            return;
        }

        LayoutParams lp = (LayoutParams)child.getLayoutParams();
        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();
        int gravity = lp.gravity;
        if(gravity == -1) {
            gravity = 8388659;
        }

        int layoutDirection = this.getLayoutDirection();
        int absoluteGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);
        int verticalGravity = gravity & 112;
        int x;
        // Centre and right are handled here. Other values use the left edge plus leftMargin.
        switch(absoluteGravity & 7) {
            case 1:
                // With parentLeft 0, parentRight 300 and width 100, x is 100, shifted by
                // leftMargin minus rightMargin.
                x = parentLeft + (parentRight - parentLeft - width) / 2 + lp.leftMargin - lp.rightMargin;
                break;
            case 5:
                x = parentRight - width - lp.rightMargin;
                break;
            default:
                x = parentLeft + lp.leftMargin;
        }

        int y;
        switch(verticalGravity) {
            case 16:
                y = parentTop + (parentBottom - parentTop - height) / 2 + lp.topMargin - lp.bottomMargin;
                break;
            case 48:
                y = parentTop + lp.topMargin;
                break;
            case 80:
                y = parentBottom - height - lp.bottomMargin;
                break;
            default:
                y = parentTop + lp.topMargin;
        }

        child.layout(x, y, x + width, y + height);
    }

    @SuppressLint({"DrawAllocation"})
    protected void onDraw(Canvas canvas) {
        if(this.circleLayout && this.isInEditMode()) {
            View child = this.getChildAt(this.getChildCount() - 1);
            int originX = this.getWidth() - this.getWidth() / 2;
            int originY = this.getHeight() - this.getHeight() / 2;
            // The three fills share one Paint and are drawn in order, so the inner circle covers
            // the outer one and the child's rectangle covers both.
            this.paint.setColor((int)Long.parseLong("ff669900", 16));
            canvas.drawCircle((float)originX, (float)originY, (float)this.outerRadius, this.paint);
            this.paint.setColor((int)Long.parseLong("ff33b5e5", 16));
            canvas.drawCircle((float)originX, (float)originY, (float)this.innerRadius, this.paint);
            this.paint.setColor((int)Long.parseLong("ffffbb33", 16));
            canvas.drawRect((float)child.getLeft(), (float)child.getTop(), (float)child.getRight(), (float)child.getBottom(), this.paint);
        }

    }
}
