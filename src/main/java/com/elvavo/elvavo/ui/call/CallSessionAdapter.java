/*
 * A RecyclerView adapter that lists the call screen's sessions, one row per CallSessionViewModel,
 * found by phone number for removal and updates. Callers change the list through addSession,
 * removeSession and updateSession, and each of these issues the matching fine-grained notify call.
 * refreshAll instead sends a payload, so rows redraw only their duration text. SessionViewHolder
 * maps each session state to a row style: normal, dimmed for hold, or dimmed with an ended label.
 */
package com.elvavo.elvavo.ui.call;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.ui.call.presenter.CallSessionViewModel;
import com.elvavo.elvavo.widget.helper.ContactThumbnailHelper;

import java.util.List;

class CallSessionAdapter extends RecyclerView.Adapter<CallSessionAdapter.SessionViewHolder> {

    /**
     * Used only to get a LayoutInflater for new rows.
     */
    private Context context;
    private final List<CallSessionViewModel> sessions;

    CallSessionAdapter(Context context) {
        this.context = context;
        this.sessions = Lists.newArrayList();
    }

    /**
     * Appends at the end, so the inserted position is the new last index.
     */
    public void addSession(CallSessionViewModel session) {
        sessions.add(session);
        notifyItemInserted(sessions.size() - 1);
    }

    /**
     * Removes every session with this number, not just the first. The index steps back after each
     * removal so that the element which shifted into slot i is checked too. Example: numbers [A,
     * B, B] with B removes index 1, checks index 1 again and removes the second B.
     */
    public void removeSession(String number) {
        for (int i = 0; i < sessions.size(); i++) {
            if (sessions.get(i).getNumber().equals(number)) {
                sessions.remove(i);
                notifyItemRemoved(i);
                i--;
            }
        }
    }

    /**
     * Rebinds only the first session with a matching number; an unknown number does nothing.
     */
    public void updateSession(String number) {
        for (int i = 0; i < sessions.size(); i++) {
            if (sessions.get(i).getNumber().equals(number)) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    public void refreshAll() {
        // The non-empty payload sends each row to updateDuration instead of a full bind, so names,
        // photos and icons are not reloaded on every refresh.
        notifyItemRangeChanged(0, sessions.size(), true);
    }

    @Override
    public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.call_session_list_item, parent, false);
        return new SessionViewHolder(view);
    }


    @Override
    public void onBindViewHolder(SessionViewHolder holder, int position) {
        holder.bind(sessions.get(position));
    }

    /**
     * Empty payloads mean a full rebind, which the base class hands to the two-argument
     * onBindViewHolder. Any payload refreshes only the duration text. Rows whose duration view is
     * hidden get the new text but stay hidden.
     */
    @Override
    public void onBindViewHolder(SessionViewHolder holder, int position, List<Object> payloads) {
        if(payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            holder.updateDuration(sessions.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }


    static class SessionViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView stateView;
        private TextView durationView;
        private ImageView directionView;
        private ImageView inOutView;
        private ImageView swapView;

        private ContactThumbnailHelper thumbnailHelper;
        private Resources resources;

        SessionViewHolder(View view) {
            super(view);
            // The thumbnail helper, views and resources are looked up once per holder and reused
            // when the row is recycled for other sessions.
            thumbnailHelper = new ContactThumbnailHelper(view.findViewById(R.id.fl_contact_thumbnail));
            nameView = (TextView) view.findViewById(R.id.tv_name);
            durationView = (TextView) view.findViewById(R.id.tv_call_duration);
            stateView = (TextView) view.findViewById(R.id.tv_call_state);
            directionView = (ImageView) view.findViewById(R.id.iv_call_direction);
            inOutView = (ImageView) view.findViewById(R.id.iv_call_in_out);
            swapView = (ImageView) view.findViewById(R.id.iv_call_swap);
            resources = view.getResources();
        }

        /**
         * Sets the name, photo, direction icon and network icon for every state, then styles the
         * row by state. Each case sets every visibility and alpha it depends on, because a
         * recycled holder keeps whatever the previous session left.
         */
        void bind(CallSessionViewModel model) {
            nameView.setText(model.getName());
            thumbnailHelper.loadPhoto(model.getAvatar());
            directionView.setImageResource(model.isOutgoing() ? R.drawable.icon_calling_big_white_out : R.drawable.icon_calling_big_white_in);
            inOutView.setImageResource(model.isOnnet() ? R.drawable.icon_call_log_big_white_freecall : R.drawable.ico_landline);

            // States not listed here fall to default and keep the state-dependent styling from the
            // row's last binding.
            switch (model.getState()) {
                case Created:
                case Answering:
                case Established:
                    itemView.setBackgroundColor(resources.getColor(R.color.incall_session_color_default));
                    nameView.setAlpha(1f);
                    durationView.setVisibility(View.GONE);
                    directionView.setVisibility(View.VISIBLE);
                    inOutView.setVisibility(View.VISIBLE);
                    stateView.setText(R.string.CALLING_STATUS);
                    stateView.setAlpha(1f);
                    stateView.setVisibility(View.VISIBLE);
                    break;
                // Only the talking state shows the duration at full opacity and hides the state
                // label.
                case Talking:
                    itemView.setBackgroundColor(resources.getColor(R.color.incall_session_color_default));
                    nameView.setAlpha(1f);
                    durationView.setText(model.getDurationText());
                    durationView.setAlpha(1f);
                    durationView.setVisibility(View.VISIBLE);
                    directionView.setVisibility(View.VISIBLE);
                    inOutView.setVisibility(View.VISIBLE);
                    stateView.setVisibility(View.GONE);
                    break;
                case Held:
                case RemoteHeld:
                case ForceHeld:
                    itemView.setBackgroundColor(resources.getColor(R.color.incall_session_color_dimmed));
                    nameView.setAlpha(0.5f);
                    durationView.setVisibility(View.GONE);
                    directionView.setVisibility(View.GONE);
                    inOutView.setVisibility(View.GONE);
                    stateView.setText(R.string.HOLD_LOWER);
                    stateView.setAlpha(0.5f);
                    stateView.setVisibility(View.VISIBLE);
                    break;
                // Ended calls keep showing their final duration, dimmed, beside the ended label.
                case Terminated:
                case Destroyed:
                    itemView.setBackgroundColor(resources.getColor(R.color.incall_session_color_dimmed));
                    nameView.setAlpha(0.5f);
                    durationView.setText(model.getDurationText());
                    durationView.setAlpha(0.5f);
                    durationView.setVisibility(View.VISIBLE);
                    directionView.setVisibility(View.GONE);
                    inOutView.setVisibility(View.GONE);
                    stateView.setText(R.string.CALL_ENDED);
                    stateView.setAlpha(0.5f);
                    stateView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

        /**
         * Changes only the duration text and leaves the rest of the row as the last full bind set
         * it.
         */
        void updateDuration(CallSessionViewModel model) {
            durationView.setText(model.getDurationText());
        }
    }
}
