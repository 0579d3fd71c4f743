/*
 * Backs the participant RecyclerView with a fixed "add participants" row at position 0, followed
 * by one row per conference participant. Profile data is not loaded here: each bind hands the
 * holder and user id to the listener, which fills the row later and cancels any earlier load for
 * that holder. Taps go back through the same listener, and participant taps are forwarded only
 * while the stored role is Admin. setParticipants and setRole do not notify, so callers must call
 * notifyDataSetChanged.
 */
package com.elvavo.elvavo.ui.conference;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.ui.conference.view.ParticipantHeaderHolder;
import com.elvavo.elvavo.ui.conference.view.ParticipantViewHolder;
import com.elvavo.elvavo.utils.media.image.ImageRadius;
import com.elvavo.elvavo.utils.media.image.ElvavoRoundedBitmapDisplayer;

import java.util.List;

public class ParticipantsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<ConferenceParticipant> participants;
    private LayoutInflater inflater;
    private IM800MultiUserChatRoomParticipant.Role role;
    private ParticipantAdapterListener listener;
    /**
     * Radius comes from EndCallIcon, the same as the activity's avatar displayer, so the header
     * icon matches the avatars.
     */
    private ElvavoRoundedBitmapDisplayer displayer;

    public ParticipantsAdapter(final Context context, final List<ConferenceParticipant> participants) {
        this.context = context;
        this.participants = participants;
        this.inflater = LayoutInflater.from(context);
        this.displayer = new ElvavoRoundedBitmapDisplayer(ImageRadius.EndCallIcon.getRadius(context));
    }

    /**
     * Set the role of the current user. Once the role changes, the adapter should be refreshed as
     * well.
     */
    public void setRole(IM800MultiUserChatRoomParticipant.Role role) {
        this.role = role;
    }

    /**
     * Set the participant list without notifying the adapter.
     */
    public void setParticipants(List<ConferenceParticipant> newParticipants) {
        this.participants = newParticipants;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 marks participant rows and any other type the header; both use the same layout
        // but get different holder classes.
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.participants_item_view, parent, false);
            ParticipantViewHolder holder = new ParticipantViewHolder(view);
            return holder;
        }
        View view = inflater.inflate(R.layout.participants_item_view, parent, false);
        ParticipantHeaderHolder headerHolder = new ParticipantHeaderHolder(view);
        return headerHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ParticipantHeaderHolder) {
            ParticipantHeaderHolder h = (ParticipantHeaderHolder) holder;
            //Add icon
            h.thumbnail.setProfileImageResource(R.drawable.group_chat_invite, displayer);
            h.mutedIcon.setVisibility(View.GONE);
            h.memberName.setText(context.getString(R.string.conf_add_participants));
            h.memberStatus.setVisibility(View.GONE);
            h.itemView.setOnClickListener(new AddParticipantClickListener());
        } else {
            // Offset by one for the header row. For example, with three participants position 2
            // shows participants.get(1).
            ConferenceParticipant participant = participants.get(position - 1);
            ParticipantViewHolder h = (ParticipantViewHolder) holder;
            // A recycled holder may still have a load running for its old user; it is cancelled so
            // that result cannot overwrite this row.
            if (h.subscription != null && !h.subscription.isUnsubscribed()) {
                listener.cancelLoading(h);
            }
            //Muted
            if (participant.isMuted()) {
                h.mutedIcon.setVisibility(View.VISIBLE);
                h.blockLayer.setVisibility(View.VISIBLE);
            } else {
                h.mutedIcon.setVisibility(View.GONE);
                h.blockLayer.setVisibility(View.GONE);
            }
            // Status is cleared before loading because bindStatus leaves the text unchanged when
            // the new status is empty.
            h.memberStatus.setText(null);
            h.memberStatus.setVisibility(View.VISIBLE);
            listener.loadProfile(h, participant.getUserId());
            // A new listener on each bind keeps the tap tied to the participant now shown in this
            // row.
            h.itemView.setOnClickListener(new OnItemClickListener(participant));
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows, not even the header; otherwise the count is the list size
        // plus one, for example 3 participants give 4 rows.
        return participants == null ? 0 : participants.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? 0 : 1;
    }

    public void setListener(ParticipantAdapterListener listener) {
        this.listener = listener;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    public static interface ParticipantAdapterListener {
        void onParticipantClick(ConferenceParticipant participant);

        void cancelLoading(ParticipantViewHolder holder);

        void loadProfile(ParticipantViewHolder holder, String userId);

        void onAddParticipantClick();
    }

    class OnItemClickListener implements View.OnClickListener {
        private ConferenceParticipant participant;

        public OnItemClickListener(ConferenceParticipant participant) {
            this.participant = participant;
        }

        @Override
        public void onClick(View view) {
            // The role is read at tap time, so a setRole without a rebind still changes whether
            // taps are forwarded.
            if (role == IM800MultiUserChatRoomParticipant.Role.Admin) {
                listener.onParticipantClick(participant);
            }
        }
    }

    class AddParticipantClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            listener.onAddParticipantClick();
        }
    }
}
