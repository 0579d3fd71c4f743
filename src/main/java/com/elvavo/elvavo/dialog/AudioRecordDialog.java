/*
 * Shows an AudioRecordPanel in a dialog and, when a recording finishes, sends the file as audio to
 * a chat room for the given member, then closes. The constructor turns the chat type string into
 * an enum and builds a member from it. It then reuses the room already registered for that member
 * ID, or creates one. The panel's finish callback reads the clip's length with
 * MediaMetadataRetriever, sends it with a progress listener, shows a toast, sets mIsRecorded and
 * dismisses. Callers can read getIsRecorded afterwards to learn whether a clip was sent.
 */
package com.elvavo.elvavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.Window;
import android.widget.Toast;

import com.elvavo.Log;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;
import com.elvavo.elvavo.im.ui.AudioRecordPanel;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class AudioRecordDialog extends Dialog {

    private final ElvavoChatRoom mChatroom;
    private final AudioRecordPanel panel;

    /**
     * Set to true only after a non-null file has been handed to sendAudio, so it stays false when
     * the dialog is closed without sending.
     */
    private boolean mIsRecorded;

    public AudioRecordDialog(Context context, String jid, String userID, String chatType) {
        super(context);

        panel = new AudioRecordPanel(context);
        panel.setRecordButtonListener(mRecordButtonListener);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(panel);

        ElvavoChatType ElvavoChatType = null;

        // Upper-casing with Locale.US keeps the match independent of the device locale. A null
        // chatType or an unknown name throws, is swallowed below, and leaves the type null.
        try {
            ElvavoChatType = ElvavoChatType.valueOf(chatType.toUpperCase(Locale.US));
        } catch (Exception e) {
            // Does not matter.
        }

        ElvavoChatMember ElvavoChatMember = null;
        // If either the type or the user ID is missing, the member is built from the jid alone.
        if (ElvavoChatType == null || userID == null) {
            ElvavoChatMember = new ElvavoChatMember(jid);
        } else {
            ElvavoChatMember = new ElvavoChatMember(jid, userID, ElvavoChatType, "");
        }

        // Looks up an existing room by member ID first, so repeated dialogs for the same member
        // send into the same room; a room is created only when none exists.
        ElvavoChatRoom cr = ElvavoChatRoom.getChatRoom(ElvavoChatMember.getMemberID());
        if (cr == null) {
            cr = ElvavoChatRoom.createChatRoom(ElvavoChatMember);
        }
        mChatroom = cr;

        mIsRecorded = false;
    }

    public boolean getIsRecorded() {
        return mIsRecorded;
    }

    private final AudioRecordPanel.RecordButtonListener mRecordButtonListener = new AudioRecordPanel.RecordButtonListener() {
        @Override
        public void onRecordingStarted() {
            // Do nothing
        }

        @Override
        public void onRecordingCancelled() {
            // Do nothing
        }

        @Override
        public void onRecordingFinished(File file) {
            // The duration is in milliseconds and is 0 when it cannot be read.
            onReleaseButton(file, readDuration(file));
        }

        private void onReleaseButton(File file, long duration) {
            if (file != null) {
                // Integer division in the log line: 2500 ms prints "2 sec", while sendAudio below
                // gets 2500 / 1000f = 2.5 seconds.
                Log.d("Send audio file [" + file.getName() + "] " + duration / 1000 + " sec");
                ChatRoomFragment.MediaProgressListener l = new ChatRoomFragment.MediaProgressListener(getContext());
                mChatroom.sendAudio(file, duration / 1000f, true, l);

                Toast.makeText(getContext(), R.string.AUDIO_SENT, Toast.LENGTH_LONG).show();

                mIsRecorded = true;
                dismiss();
            } else {
                // With a null file nothing is sent, mIsRecorded stays false and the dialog stays
                // open.
                Log.w("An null audio file was recorded!");
            }
        }
    };

    /**
     * The recorded length in milliseconds, read from the file's metadata; 0 when it cannot be read.
     */
    private static long readDuration(File file) {
        if (file == null) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing key gives 0; a non-numeric value throws NumberFormatException, which the
            // RuntimeException catch turns into 0.
            return value == null ? 0 : Long.parseLong(value);
        } catch (RuntimeException e) {
            Log.w("Cannot read the duration of " + file.getName() + ": " + e);
            return 0;
        } finally {
            // Release runs on every path, including the early return and the failure path. Its
            // checked IOException is only logged, so it cannot replace the duration already
            // chosen.
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w("Cannot release the retriever: " + e);
            }
        }
    }
}
