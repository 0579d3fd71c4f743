/*
 * Debug dialog that collects a number, a duration, an interval and a repeat count, then starts
 * automatic calls with them. onViewCreated keeps the four inputs and listens to the start and
 * cancel buttons. onClick passes the raw text to AutoCallUtils.startAutoCall when start is
 * pressed, and closes the dialog on either button.
 */
package com.elvavo.elvavo.ui.debug;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.debug.AutoCallUtils;

public class DebugAutoCallFragment extends ElvavoDebugDialogFragment implements View.OnClickListener {

    /**
     * Set in onViewCreated and read in onClick, so a click relies on the view already having been
     * created.
     */
    private EditText numberInput;
    private EditText durationInput;
    private EditText intervalInput;
    private EditText timesInput;

    private static final String logTag = "DebugAutoCallFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Log.debug(logTag, "onCreateView");
        return inflater.inflate(R.layout.debug_auto_call_layout, parent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.debug(logTag, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        numberInput = (EditText) view.findViewById(R.id.auto_call_number);
        durationInput = (EditText) view.findViewById(R.id.auto_call_duration);
        intervalInput = (EditText) view.findViewById(R.id.auto_call_interval);
        timesInput = (EditText) view.findViewById(R.id.auto_call_times);

        Button startButton = (Button) view.findViewById(R.id.auto_call_start);
        Button cancelButton = (Button) view.findViewById(R.id.auto_call_cancel);

        startButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.auto_call_start) {
            // Hands over the text exactly as typed, in the order number, duration, interval,
            // times, with no parsing or checks here.
            AutoCallUtils.startAutoCall(
                    numberInput.getEditableText().toString(),
                    durationInput.getEditableText().toString(),
                    intervalInput.getEditableText().toString(),
                    timesInput.getEditableText().toString());
        }

        // Runs for cancel as well as start, so both buttons close the dialog.
        dismiss();
    }

    @Override
    protected void onConfirm(int id) {
        //Nothing to do here.
    }
}
