/*
 * RecyclerView holder for a profile row that caches the thumbnail, user name, role text, profile
 * layout, mute icon and block layer views. It also offers a public Rx subscription slot that
 * callers may fill.
 */
package com.elvavo.elvavo.ui.conference.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.media.image.ContactThumbnail;

import rx.Subscription;

/**
 * ViewHolder layout for the user/contact
 */

public class ProfileItemHolder extends RecyclerView.ViewHolder {
    public ContactThumbnail thumbnail;
    public TextView userName;
    public TextView userRole;
    public ViewGroup profileLayout;
    /**
     * Null until a caller assigns it; the constructor never sets it.
     */
    public Subscription subscription;
    public ImageView muteIcon;
    public ImageView blockLayer;

    /**
     * The mute icon is looked up under iv_user_mute here, and any id missing from the layout
     * leaves its field null.
     */
    public ProfileItemHolder(View view) {
        super(view);

        muteIcon = (ImageView) view.findViewById(R.id.iv_user_mute);
        this.userName = (TextView) view.findViewById(R.id.tv_user_name);
        this.userRole = (TextView) view.findViewById(R.id.tv_user_role);
        this.profileLayout = (ViewGroup) view.findViewById(R.id.rl_member_profile);
        this.thumbnail = (ContactThumbnail) view.findViewById(R.id.contact_thumbnail_layout);
        this.blockLayer = (ImageView)view.findViewById(R.id.iv_blockLayer);

    }
}
