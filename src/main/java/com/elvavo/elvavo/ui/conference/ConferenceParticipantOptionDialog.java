/*
 * Shows an untitled options dialog for one conference participant, with mute, admin-right, remove
 * and cancel entries whose labels follow the participant's current mute state and role. The views
 * are looked up in onCreate and labelled by refreshLabels, which setParticipant reuses to relabel
 * the same dialog for another participant. Taps on the mute, admin-right and remove entries go to
 * the listener set with setOnItemClickListener, and every tap closes the dialog.
 */
package com.elvavo.elvavo.ui.conference;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;

public class ConferenceParticipantOptionDialog extends Dialog implements View.OnClickListener {

    public interface OnParticipantOptionItemClickListener {
        void onMuteClicked(ConferenceParticipant participant);
        void onAdminRightClicked(ConferenceParticipant participant);
        void onRemoveClicked(ConferenceParticipant participant);
    }

    private TextView nameView, muteView, adminRightView, removeView, cancelView;
    private ConferenceParticipant participant;
    private OnParticipantOptionItemClickListener itemClickListener;
    private Context context;

    public ConferenceParticipantOptionDialog(Context context, ConferenceParticipant participant) {
        super(context);
        this.participant = participant;
        this.context = context;;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.participants_options_dialog);

        nameView = (TextView) findViewById(R.id.tv_participants_name);
        muteView = (TextView) findViewById(R.id.tv_mute);
        adminRightView = (TextView) findViewById(R.id.tv_admin_right);
        removeView = (TextView) findViewById(R.id.tv_remove);
        cancelView = (TextView) findViewById(R.id.tv_cancel);

        muteView.setOnClickListener(this);
        adminRightView.setOnClickListener(this);
        removeView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        refreshLabels();
    }

    /**
     * Reads the display name from the locally stored user profile keyed by the participant's user
     * id, then picks each action label from the participant's current state.
     */
    private void refreshLabels() {
        DBUserProfile profile = ManagedObjectFactory.UserProfile.getUserProfile(participant.getUserId());
        // A member whose profile the app doesn't hold has no name, as in the participant list.
        nameView.setText(profile == null ? "" : profile.getName());
        // The entry names the action a tap performs: a muted participant gets the unmute label,
        // anyone else gets the mute label.
        muteView.setText(participant.isMuted() ? context.getString(R.string.unmute) : context.getString(R.string.channel_mute));
        if (participant.getRole() == IM800MultiUserChatRoomParticipant.Role.Admin) {
            adminRightView.setText(context.getString(R.string.remove_admin_right_shatel));
        } else {
            adminRightView.setText(context.getString(R.string.make_group_admin_shatel));
        }
    }

    /**
     * The views are only assigned in onCreate, so this relabelling works once the dialog has been
     * created; the new participant is also the one later handed to the listener.
     */
    public void setParticipant(ConferenceParticipant participant) {
        this.participant = participant;

        refreshLabels();
    }

    /**
     * The mute, admin-right and remove entries pass the participant to the matching listener
     * method, while cancel only falls through to the dismiss below.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_mute:
                itemClickListener.onMuteClicked(participant);
                break;
            case R.id.tv_admin_right:
                itemClickListener.onAdminRightClicked(participant);
                break;
            case R.id.tv_remove:
                itemClickListener.onRemoveClicked(participant);
                break;
            case R.id.tv_cancel:
                break;
        }
        dismiss();
    }

    public void setOnItemClickListener(OnParticipantOptionItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
