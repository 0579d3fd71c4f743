/*
 * Binds conference participants to grid cells in a RecyclerView, using a two- or three-column cell
 * layout. Each bind first resets any holder whose subscription is still active, then sets the mute
 * icon, block layer and admin role from the participant's state. It clears the name and role text
 * and leaves filling them to the listener's onItemBound, keyed by user id. A tap on a cell's
 * profile area reports that participant through the same listener.
 */
package com.elvavo.elvavo.ui.conference;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.ui.conference.view.ProfileItemHolder;

import java.util.List;

public class ConferenceParticipantProfileAdapter extends RecyclerView.Adapter<ProfileItemHolder> {

    private List<ConferenceParticipant> participants;
    private Context context;
    private LayoutInflater inflater;
    private  boolean threeColumns = false;

    private OnParticipantProfileListener listener;

    public ConferenceParticipantProfileAdapter(Context context, List<ConferenceParticipant> participants) {
        this.participants = participants;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setThreeColumns(boolean threeColumns) {
        this.threeColumns = threeColumns;
    }

    /**
     * Only swaps the list reference; the caller must call notifyDataSetChanged itself, as the
     * pager adapter does.
     */
    public void setParticipants(List<ConferenceParticipant> participantList){
        this.participants = participantList;
    }

    /**
     * The column flag is read only when a holder is created, so changing it affects only holders
     * created afterwards.
     */
    public ProfileItemHolder createItemHolder(ViewGroup parent, int viewType) {
        if (threeColumns) {
            return new ProfileItemHolder(inflater.inflate(R.layout.conference_person_item_column_3, parent, false));
        } else {
            return new ProfileItemHolder(inflater.inflate(R.layout.conference_person_item_column_2, parent, false));
        }
    }

    public void bindItemHolder(ProfileItemHolder holder, int position) {
        // A recycled holder can still carry a live subscription from its previous participant, so
        // the listener gets to reset it before the new data is bound.
        if(holder.subscription != null && !holder.subscription.isUnsubscribed()) {
            listener.onItemReset(holder);
        }

        ConferenceParticipant participant = participants.get(position);
        // The block layer is hidden only for a participant who is both connected and unmuted; a
        // disconnected or muted one stays covered.
        if(participant.isConnected() && participant.isMuted() == false) {
            holder.blockLayer.setVisibility(View.GONE);
        } else {
            holder.blockLayer.setVisibility(View.VISIBLE);
        }

        if(participant.isMuted()) {
            holder.muteIcon.setVisibility(View.VISIBLE);
        }else {
            // INVISIBLE rather than GONE keeps the icon's space, so the cell layout does not shift
            // when mute toggles.
            holder.muteIcon.setVisibility(View.INVISIBLE);
        }
        // Reset name and role before the listener binds them
        holder.userName.setTextColor(Color.WHITE);
        holder.userRole.setText(null);
        if (participant.getRole() == IM800MultiUserChatRoomParticipant.Role.Admin) {
            holder.userRole.setVisibility(View.VISIBLE);
        } else{
            holder.userRole.setVisibility(View.GONE);
        }
        holder.userName.setText(null);

        // Name and role text were cleared above, so a recycled cell shows no stale text while the
        // listener fills them in for this user id.
        listener.onItemBound(holder, participant.getUserId());
        holder.profileLayout.setOnClickListener(new ParticipantProfileItemClick(participant));
    }

    @Override
    public ProfileItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ProfileItemHolder holder, int position) {
        bindItemHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }

    public void setListener(OnParticipantProfileListener listener) {
        this.listener = listener;
    }

    /**
     * Captures the participant of its own bind, so a recycled cell reports whoever it was last
     * bound to; with no listener set, a tap does nothing.
     */
    class ParticipantProfileItemClick implements View.OnClickListener {
        private ConferenceParticipantState participantState;

        public ParticipantProfileItemClick(ConferenceParticipantState participantState) {
            this.participantState = participantState;
        }

        @Override
        public void onClick(View v) {
            if(listener != null)
                listener.onParticipantClicked(participantState);
        }
    }

    public interface OnParticipantProfileListener {
        void onParticipantClicked(ConferenceParticipantState participantState);

        void onItemReset(ProfileItemHolder holder);

        void onItemBound(ProfileItemHolder holder, String userId);
    }
}
