/*
 * An in-call keypad: each of twelve keys in phone layout appends a visible character to the number
 * field and passes the matching DTMF string to a listener. The first key tap stashes whatever the
 * field already showed and clears it, so the field then shows only keypad input. restoreNumber and
 * dismiss put the stashed text back. setListener must be called before any key is tapped, because
 * appendDigit calls the listener directly.
 */
package com.elvavo.elvavo.ui.call;

import android.view.View;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.DTMFEnum;

public class KeypadController implements View.OnClickListener
{
    public interface KeypadSendDMFValueListener
    {
        void onDtmfSent(String dtmf);
    }

    /**
     * Kept so that dismiss can hide the whole keypad.
     */
    private View rootView;
    private TextView numberView;
    /**
     * True until the first key tap; while it is true, the field still holds its original text and
     * nothing has been stashed.
     */
    private boolean freshInput = true;
    /**
     * The text the field showed before the first key tap; it is empty until stashNumber runs.
     */
    private String savedNumber = "";

    private KeypadSendDMFValueListener listener;

    public KeypadController(View rootView)
    {
        this.rootView = rootView;
        numberView = (TextView) rootView.findViewById(R.id.dialer_number);

        rootView.findViewById(R.id.keypad1).setOnClickListener(this);
        rootView.findViewById(R.id.keypad2).setOnClickListener(this);
        rootView.findViewById(R.id.keypad3).setOnClickListener(this);
        rootView.findViewById(R.id.keypad4).setOnClickListener(this);
        rootView.findViewById(R.id.keypad5).setOnClickListener(this);
        rootView.findViewById(R.id.keypad6).setOnClickListener(this);
        rootView.findViewById(R.id.keypad7).setOnClickListener(this);
        rootView.findViewById(R.id.keypad8).setOnClickListener(this);
        rootView.findViewById(R.id.keypad9).setOnClickListener(this);
        rootView.findViewById(R.id.keypad10).setOnClickListener(this);
        rootView.findViewById(R.id.keypad11).setOnClickListener(this);
        rootView.findViewById(R.id.keypad12).setOnClickListener(this);
    }


    //--[begin] View.OnClickListener--------------------------------------------------------------------------------
    @Override
    public void onClick(View v)
    {
        // The bottom row keypad10, keypad11 and keypad12 maps to *, 0 and #, so those ids do not
        // match the character shown.
        switch (v.getId())
        {
            case R.id.keypad1:
                appendDigit("1", DTMFEnum.KEY_1.getDTMF());
                break;
            case R.id.keypad2:
                appendDigit("2", DTMFEnum.KEY_2.getDTMF());
                break;
            case R.id.keypad3:
                appendDigit("3", DTMFEnum.KEY_3.getDTMF());
                break;
            case R.id.keypad4:
                appendDigit("4", DTMFEnum.KEY_4.getDTMF());
                break;
            case R.id.keypad5:
                appendDigit("5", DTMFEnum.KEY_5.getDTMF());
                break;
            case R.id.keypad6:
                appendDigit("6", DTMFEnum.KEY_6.getDTMF());
                break;
            case R.id.keypad7:
                appendDigit("7", DTMFEnum.KEY_7.getDTMF());
                break;
            case R.id.keypad8:
                appendDigit("8", DTMFEnum.KEY_8.getDTMF());
                break;
            case R.id.keypad9:
                appendDigit("9", DTMFEnum.KEY_9.getDTMF());
                break;
            case R.id.keypad10:
                appendDigit("*", DTMFEnum.KEY_star.getDTMF());
                break;
            case R.id.keypad11:
                appendDigit("0", DTMFEnum.KEY_0.getDTMF());
                break;
            case R.id.keypad12:
                appendDigit("#", DTMFEnum.KEY_hash.getDTMF());
                break;
        }
    }
    //--[end] View.OnClickListener-----------------------------------------------------------------------------------

    private void appendDigit(String digit, String dtmf)
    {
        // Stashing must come before appending, or the first digit would be added to the old text
        // and then cleared with it. Example: the field shows "Alice" and the user taps 5; "Alice"
        // is saved and the field becomes "5".
        stashNumber();
        numberView.setText(numberView.getText() + digit);
        listener.onDtmfSent(dtmf);
    }

    public void restoreNumber()
    {
        // Restores only once something has been stashed; before any key tap the field still holds
        // its own text.
        if(!freshInput)
            numberView.setText(savedNumber);
    }

    private void stashNumber()
    {
        if(freshInput)
        {
            savedNumber = numberView.getText().toString();
            numberView.setText("");
            freshInput = false;
        }
    }

    //--[begin] public methods--------------------------------------------------------------------------------------
    public void setListener(KeypadSendDMFValueListener listener)
    {
        this.listener = listener;
    }

    /**
     * Hides the keypad and puts back the text it replaced.
     */
    public void dismiss()
    {
        // Restoring before hiding leaves the number field as it was before the keypad opened.
        restoreNumber();
        rootView.setVisibility(View.GONE);
    }
    //--[end] public methods----------------------------------------------------------------------------------------
}
