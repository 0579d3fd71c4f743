/*
 * Shows three centred text rows (end call, leave call, cancel) in a vertical LinearLayout that is
 * built in code, with no title bar. The dialog itself listens for clicks on every row and tells
 * the rows apart by comparing the clicked view with the stored TextViews. An optional listener,
 * set through the setter, receives the end or leave choice.
 */
package com.elvavo.elvavo.ui.conference;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvavo.elvavo.R;

/**
 * Hang-up choices of a conference call: end the call, leave it, or cancel. Each choice is passed
 * to the listener, and then the dialog closes.
 */
public class ConferenceHangUpDialog extends Dialog implements View.OnClickListener {

    /**
     * Cancel has no callback; only end and leave are reported.
     */
    public interface OnHangUpItemClickListener {
        void onEndCallClicked();
        void onLeaveCallClicked();
    }

    /**
     * Kept only so onClick can match the clicked view by reference.
     */
    private TextView endCallView, leaveCallView, cancelView;
    private OnHangUpItemClickListener itemClickListener;

    public ConferenceHangUpDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, and throws
        // otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        endCallView = addItem(content, R.string.conference_end_call);
        leaveCallView = addItem(content, R.string.conference_leave_call);
        cancelView = addItem(content, R.string.CANCEL);
        setContentView(content);
    }

    private TextView addItem(LinearLayout content, int textId) {
        // Converts 16 dp to pixels for the screen's density: at a density of 2.0 this gives 32 px,
        // and the cast drops any fraction.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getContext().getResources().getDisplayMetrics());
        TextView item = new TextView(getContext());
        item.setText(textId);
        item.setGravity(Gravity.CENTER);
        item.setPadding(padding, padding, padding, padding);
        // The size is in sp, so it follows the user's font scale setting.
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        item.setOnClickListener(this);
        content.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return item;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, every row only closes the dialog.
        if (itemClickListener != null) {
            if (v == endCallView) {
                itemClickListener.onEndCallClicked();
            } else if (v == leaveCallView) {
                itemClickListener.onLeaveCallClicked();
            }
        }
        // Every click, including cancel, closes the dialog. Cancel just skips the callback.
        dismiss();
    }

    /**
     * The listener is read at click time, so it can be set before or after the dialog is shown.
     */
    public void setOnHangUpItemClickListener(OnHangUpItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
