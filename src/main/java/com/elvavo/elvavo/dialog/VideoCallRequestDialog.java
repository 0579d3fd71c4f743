/*
 * A themed dialog with no title for a video call request. Its message and its confirm and cancel
 * handlers are set on views from a fixed layout.
 */
package com.elvavo.elvavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elvavo.elvavo.R;

public class VideoCallRequestDialog extends Dialog {

    public VideoCallRequestDialog(Context context) {
        super(context, R.style.Theme_CustomDialog);
        // The no-title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.video_call_request_dialog);

    }

    public void setInvitesMessage(String message) {
        // Each setter looks up the view again, so a repeated call replaces the earlier text or
        // listener.
        TextView msg = (TextView) findViewById(R.id.tv_invites_msg);
        msg.setText(message);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        findViewById(R.id.btn_confirm).setOnClickListener(listener);
    }

    public void setCancelListener(View.OnClickListener listener) {
        findViewById(R.id.btn_cancel).setOnClickListener(listener);
    }
}
