/*
 * Maps UI icon kinds to dimension resources that hold their diameter, and converts those
 * dimensions to pixels.
 */
package com.elvavo.elvavo.utils.image;

import android.content.Context;

import com.m800.msme.api.Log;
import com.elvavo.elvavo.R;

public enum ImageRadius
{
	ProfileIcon(R.dimen.profile_icon_size),
    ChatGroupHeaderIcon(R.dimen.chat_group_header_icon),
    ChatRoomIcon(R.dimen.chatroom_icon_width),
    CallIcon(R.dimen.call_icon_width),
    EndCallIcon(R.dimen.end_call_profile_picture_width),
    ChatListIcon(R.dimen.profile_list_icon_width),
    CallListIcon(R.dimen.profile_list_icon_width),
    ContactListIcon(R.dimen.profile_list_icon_width);

    private final static String DEBUG_TAG = ImageRadius.class.getSimpleName();

	int diameterResources;

	ImageRadius(int diameterResources)
	{
		this.diameterResources = diameterResources;
	}
	
	/**
	 * Half the diameter in pixels, using integer division: 48 px gives 24, and 49 px also gives
	 * 24.
	 */
	public int getRadius(Context context) {
		return context.getResources().getDimensionPixelSize(diameterResources) / 2;
	}

    /**
     * Returns 0 instead of reading resources when context is null.
     */
    public int getDiameter(Context context) {
        if (context == null) {
            Log.e(DEBUG_TAG, "Cannot get resources since context = null");
            return 0;
        } else {
            return context.getResources().getDimensionPixelSize(diameterResources);
        }
    }
}
