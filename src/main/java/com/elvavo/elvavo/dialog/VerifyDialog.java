/*
 * Simple untitled dialog using the custom dialog theme and the emulate layout, where callers fill
 * in the verification message and attach the verify-now button's click listener.
 */
package com.elvavo.elvavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elvavo.elvavo.R;

public class VerifyDialog extends Dialog {

    public VerifyDialog(Context context) {
        super(context, R.style.Theme_CustomDialog);
        // Window features must be requested before content is set, so this precedes
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.emulate_dialog);
    }

    public void setVerifyMsg(String msg) {
        TextView v = (TextView) findViewById(R.id.verify_msg);
        v.setText(msg);
    }

    public void setPositiveButtonOnclickListenr(View.OnClickListener listnr) {
        findViewById(R.id.btn_verifyNow).setOnClickListener(listnr);
    }
}
