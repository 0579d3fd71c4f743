/*
 * RecyclerView holder that caches the thumbnail, name, status, mute icon and owner/admin icon
 * views of a participant header row. All lookups happen once in the constructor.
 */
package com.elvavo.elvavo.ui.conference.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.media.image.ContactThumbnail;

/**
 * ViewHolder layout for the user/contact
 */

public class ParticipantHeaderHolder extends RecyclerView.ViewHolder {
    public TextView memberName;
    public TextView memberStatus;
    public ImageView mutedIcon;
    public ImageView ownerAdminIcon;

    public ContactThumbnail thumbnail;

    /**
     * findViewById returns null for any id missing from the inflated layout, so fields for absent
     * views stay null.
     */
    public ParticipantHeaderHolder(View view){
        super(view);
        this.thumbnail = (ContactThumbnail)view.findViewById(R.id.contact_thumbnail_layout);
        this.mutedIcon = (ImageView) view.findViewById(R.id.iv_user_muted);
        this.memberName= (TextView) view.findViewById(R.id.tv_member_name);
        this.memberStatus= (TextView) view.findViewById(R.id.tv_member_status);
        this.ownerAdminIcon = (ImageView)view.findViewById(R.id.iv_owner_admin_icon);

    }
}
