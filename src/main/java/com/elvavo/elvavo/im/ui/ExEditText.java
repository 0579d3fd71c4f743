package com.elvavo.elvavo.im.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

/**
 * Edit text with a tappable right-hand drawable and an optional fixed phone-number prefix the
 * cursor cannot enter.
 */
public class ExEditText extends AppCompatEditText {
    private Drawable rightDrawable;
    private int rightDrawableWidth = 0;
    private WeakReference<?> rightDrawableListener;
    private int myPhoneNumberLength = -1;
    private int drawableSize;

    public ExEditText(Context context) {
        super(context);
    }

    public ExEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skipped in the layout editor because the context is cast to Activity. Outside it, this
        // constructor needs an Activity context. The one-argument constructor leaves drawableSize
        // at 0.
        if(!isInEditMode()) {
            //Set drawable size equals to 20dp
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            drawableSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        }
    }

    /**
     * Set the drawable to be displayed on the right side of text box.
     *
     * @param rightDrawable
     *          The drawable to be displayed. Set to null if not to be displayed.
     */
    public void setRightDrawable(Drawable rightDrawable) {
        if (rightDrawable != null) {
            this.rightDrawable = rightDrawable;
            this.rightDrawable.setBounds(0, 0, drawableSize, drawableSize);

            //Set the clickable area width to 20dp
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Hit width is 20dp, e.g. 40 px at density 2.0.
            rightDrawableWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        }
        // Passed through even when null, so null clears the right compound drawable.
        super.setCompoundDrawables(null, null, rightDrawable, null);
    }

    /**
     * Set the listener for the click event on the drawable.
     *
     * @param listener
     *          The listener object. This must be a WeakReference. This object will be casted to
     *          OnRightDrawableClickListener when time for click event.
     */
    public void setRightDrawableOnClickListener(WeakReference<?> listener) {
        // The referent is held weakly and cast to OnRightDrawableClickListener on click, so it
        // must implement that interface.
        rightDrawableListener = listener;
    }

    /*
     * @see android.widget.TextView#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP) {
            // Only x is tested: a release within the rightmost rightDrawableWidth pixels counts as
            // a drawable tap.
            if (rightDrawable != null && ((int) event.getX()) > getWidth() - rightDrawableWidth) {
                if (rightDrawableListener != null && rightDrawableListener.get() != null) {
                    OnRightDrawableClickListener listener = (OnRightDrawableClickListener) rightDrawableListener.get();
                    if (listener != null)
                        listener.onRightDrawableClick();
                }
                // Turned into a cancel so that TextView does not handle this tap as a normal
                // release.
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * To set the length of my phone number which was decided by the server side. It is used to
     * prevent from editing the original phone digits
     *
     * @param length
     * the length of my phone number
     */
    public void setMyPhoneNumberLength(int length) {
        myPhoneNumberLength = length;
    }

    /*
     * @see android.widget.TextView#onSelectionChanged(int, int)
     */
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        // A length of zero or below, including the initial -1, disables the prefix lock.
        if (myPhoneNumberLength > 0) {
            // If either end falls inside the prefix, the selection collapses to just after it,
            // e.g. with length 4, selecting 2 to 6 becomes a cursor at 4.
            if ((selEnd < myPhoneNumberLength) || (selStart < myPhoneNumberLength)) {
                setSelection(Math.min(myPhoneNumberLength, length()));
            }
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused)
            requestFocusFromTouch();
    }

    public interface OnRightDrawableClickListener {
        void onRightDrawableClick();
    }
}
