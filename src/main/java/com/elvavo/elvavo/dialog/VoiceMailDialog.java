/*
 * Untitled dialog from the voice-mail layout with audio and video buttons and an error line. init
 * caches the three views once, and the setters attach listeners or update the error text on those
 * cached views.
 */
package com.elvavo.elvavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.elvavo.R;

public class VoiceMailDialog extends Dialog {

    private View mBtnAudio;
    private View mBtnVideo;
    private TextView mVoipError;

    public VoiceMailDialog(Context context) {
        super(context, R.style.Theme_CustomDialog);
        init();
    }

    public final void init() {
        // Requesting a window feature after content is added throws, so this must stay ahead of
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.voice_mail_dialog);
        mBtnAudio = findViewById(R.id.voice_mail_btn_audio);
        mBtnVideo = findViewById(R.id.voice_mail_btn_video);
        mVoipError = (TextView) findViewById(R.id.voip_error);
    }

    public void setAudioButtonOnclickListener(View.OnClickListener listnr) {
        mBtnAudio.setOnClickListener(listnr);
    }

    public void setVideoButtonOnclickListener(View.OnClickListener listnr) {
        mBtnVideo.setOnClickListener(listnr);
    }

    /**
     * A null or empty message hides the error line and logs it; any other text is shown.
     */
    public void setVoipError(String message) {
        if(!Strings.isNullOrEmpty(message)) {
            mVoipError.setText(message);
            mVoipError.setVisibility(View.VISIBLE);
        }
        else {
            Log.e(getClass().getName(), "the message is null");
            mVoipError.setVisibility(View.GONE);
        }
    }
}
