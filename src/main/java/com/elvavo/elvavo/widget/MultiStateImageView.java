/*
 * Shows an image button that steps through BtnState values on each tap, showing each state's image
 * resource. Every constructor shows the initial IsDoingNothing image and installs the internal
 * click listener. Each click advances with next(), updates the image and then notifies the
 * optional listener. setToState changes the state and image without notifying the listener.
 */
package com.elvavo.elvavo.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.elvavo.elvavo.store.fragment.ui.BtnState;

public class MultiStateImageView extends AppCompatImageView {

    private BtnState state = BtnState.IsDoingNothing;

    private OnBtnStateChangeListener stateChangeListener;

    public interface OnBtnStateChangeListener {
        public void onStateChanged(BtnState newState);
    }

    public MultiStateImageView(Context context) {
        super(context);

        initView();
    }

    public MultiStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public MultiStateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        setImageResource(state.getRes());

        // The field initializer below has already run when this is called from a constructor, so
        // the listener is not null. Setting another click listener from outside replaces the
        // cycling.
        setOnClickListener(clickListener);
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The state changes before the listener runs, so the listener receives the new state
            // and getCurrentState already matches it.
            state = state.next();
            setImageResource(state.getRes());

            if (stateChangeListener != null) {
                stateChangeListener.onStateChanged(state);
            }
        }
    };

    public void setOnBtnStateChangeListener(OnBtnStateChangeListener aListener) {
        stateChangeListener = aListener;
    }

    public BtnState getCurrentState() {
        return state;
    }

    public void setToState(BtnState aState) {
        // Null is ignored and leaves the current state and image as they are.
        if (aState != null) {
            state = aState;
            setImageResource(state.getRes());
        }
    }

}
