/*
 * Hosts the audio recording panel in the chat room screen and turns a finished recording into a
 * sent message. The constructor inflates the layout. bind must then be called to create the
 * presenter and start listening to the record button, and unbind stops listening. When a recording
 * finishes, the file goes to the presenter and the fragment's banner, send button and input panel
 * are restored. reset restores the banner and send button after cancelling any recording in
 * progress.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.elvavo.Log;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;
import com.elvavo.elvavo.im.ui.AudioRecordPanel;
import com.elvavo.elvavo.utils.LocationUtil;

import java.io.File;

public class AudioPanelView extends FrameLayout {
    private static final String logTag = AudioPanelView.class.getSimpleName();

    private AudioPanelPresenter presenter;

    private AudioRecordPanel recordPanel;
    private ChatRoomFragment chatRoomFragment;

    public AudioPanelView(Context context) {
        this(context, null);
    }

    public AudioPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here, so the record panel lookup happens however the view is created.
     */
    public AudioPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.chat_room_audio_panel, this);

        recordPanel = (AudioRecordPanel) findViewById(R.id.audio_panel);
    }

    /**
     * Each call builds a new presenter for the given room, so binding to another room sends later
     * recordings there.
     */
    public void bind(ChatRoomFragment chatRoomFragment, ElvavoChatRoom chatRoom) {
        this.chatRoomFragment = chatRoomFragment;
        presenter = new AudioPanelPresenterImpl(getContext(),
                chatRoom, LocationUtil.getInstance(getContext()));
        recordPanel.setRecordButtonListener(recordButtonListener);
    }

    /**
     * The presenter and fragment are kept and only the button listener is removed, so no further
     * recording events reach this view.
     */
    public void unbind() {
        recordPanel.setRecordButtonListener(null);
    }

    public void reset() {
        // Cancels any recording in progress before the fragment UI is put back. The fragment part
        // is skipped when bind was never called.
        recordPanel.cancelOnCall();
        if (chatRoomFragment != null) {
            chatRoomFragment.setBannerVisible(false);
            chatRoomFragment.setSendButtonEnabled(true);
        }
    }

    private AudioRecordPanel.RecordButtonListener recordButtonListener = new AudioRecordPanel.RecordButtonListener() {
        @Override
        public void onRecordingStarted() {
            Log.info(logTag, "onPressedButton");
        }

        @Override
        public void onRecordingFinished(File recordFile) {
            // A recording can finish before bind has created a presenter. In that case the file is
            // not sent, but the fragment UI is still restored.
            if (null != presenter) {
                presenter.sendAudioFile(recordFile);
            }

            if (null != chatRoomFragment) {
                chatRoomFragment.setBannerVisible(false);
                chatRoomFragment.setSendButtonEnabled(true);
                chatRoomFragment.resetInputPanel();
            }
        }

        @Override
        public void onRecordingCancelled() {
            Log.info(logTag, "onReleaseButtonOutSide");
        }
    };
}
