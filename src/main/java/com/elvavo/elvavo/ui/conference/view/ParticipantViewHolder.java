/*
 * RecyclerView holder for a participant row that caches the thumbnail, name, status, mute icon,
 * owner/admin icon and block layer views. It also exposes a public Rx subscription slot for the
 * row.
 */
package com.elvavo.elvavo.ui.conference.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.media.image.ContactThumbnail;

import rx.Subscription;

/**
 * ViewHolder layout for the user/contact
 */

public class ParticipantViewHolder extends RecyclerView.ViewHolder {
    public TextView memberName;
    public TextView memberStatus;
    public ImageView mutedIcon;
    public ImageView ownerAdminIcon;
    public ImageView blockLayer;
    /**
     * Not set by the constructor; it stays null until a caller assigns it.
     */
    public Subscription subscription;

    public ContactThumbnail thumbnail;

    /**
     * Each view is looked up once here; any id absent from the layout leaves its field null.
     */
    public ParticipantViewHolder(View view){
        super(view);
        this.thumbnail = (ContactThumbnail)view.findViewById(R.id.contact_thumbnail_layout);
        this.mutedIcon = (ImageView) view.findViewById(R.id.iv_user_muted);
        this.memberName= (TextView) view.findViewById(R.id.tv_member_name);
        this.memberStatus= (TextView) view.findViewById(R.id.tv_member_status);
        this.ownerAdminIcon = (ImageView)view.findViewById(R.id.iv_owner_admin_icon);
        this.blockLayer = (ImageView)view.findViewById(R.id.iv_blockLayer);

    }
}
