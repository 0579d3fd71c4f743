/*
 * Binds one list row per call session, showing the caller's name, photo, call direction, on-net or
 * landline icon and formatted duration. The adapter reads the list it was given by reference, so
 * calls to getItemCount and onBindViewHolder reflect whatever that list holds at the time. Each
 * SessionViewHolder looks up its child views once, and bind rewrites every one of them, so a
 * recycled row keeps nothing from an earlier session.
 */
package com.elvavo.elvavo.ui.call;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.ui.call.presenter.CallSessionViewModel;
import com.elvavo.elvavo.widget.helper.ContactThumbnailHelper;

import java.util.List;

public class TerminatedCallSessionAdapter extends RecyclerView.Adapter<TerminatedCallSessionAdapter.SessionViewHolder> {

    /**
     * Stored as passed in; the adapter never adds to or removes from it.
     */
    private final List<CallSessionViewModel> sessions;

    public TerminatedCallSessionAdapter(List<CallSessionViewModel> sessions) {
        this.sessions = sessions;
    }

    @Override
    public SessionViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; true would add it to
        // parent twice.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_session_list_item, parent, false);
        return new SessionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SessionViewHolder holder, int position) {
        holder.bind(sessions.get(position));
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }

    /**
     * Holds view lookups made once per inflated row so binding does no findViewById calls.
     */
    static class SessionViewHolder extends RecyclerView.ViewHolder {
        private ContactThumbnailHelper thumbnailHelper;
        private TextView nameView;
        private TextView stateView;
        private TextView durationView;
        private ImageView directionIcon;
        private ImageView inOutIcon;

        SessionViewHolder(View itemView) {
            super(itemView);
            thumbnailHelper = new ContactThumbnailHelper(itemView.findViewById(R.id.fl_contact_thumbnail));
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            durationView = (TextView) itemView.findViewById(R.id.tv_call_duration);
            stateView = (TextView) itemView.findViewById(R.id.tv_call_state);
            directionIcon = (ImageView) itemView.findViewById(R.id.iv_call_direction);
            inOutIcon = (ImageView) itemView.findViewById(R.id.iv_call_in_out);
        }

        /**
         * Every view's image, text and visibility is set on each call, because a recycled holder
         * may have shown another session before.
         */
        void bind(CallSessionViewModel session) {
            nameView.setText(session.getName());
            thumbnailHelper.loadPhoto(session.getAvatar());

            directionIcon.setImageResource(session.isOutgoing() ? R.drawable.icon_calling_big_white_out : R.drawable.icon_calling_big_white_in);
            inOutIcon.setImageResource(session.isOnnet() ? R.drawable.icon_call_log_big_white_freecall : R.drawable.ico_landline);
            durationView.setText(session.getDurationText());
            durationView.setVisibility(View.VISIBLE);
            directionIcon.setVisibility(View.VISIBLE);
            inOutIcon.setVisibility(View.VISIBLE);

            // The state text is always hidden for these rows; only the duration is shown.
            stateView.setVisibility(View.GONE);
        }
    }
}
