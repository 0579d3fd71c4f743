package com.elvavo.elvavo.utils.media.image;

import android.content.Context;

import com.elvavo.Log;
import com.elvavo.elvavo.R;

/**
 * Defines all available image radii (diameters actually) that need to be displayed.
 */
public enum ImageRadius
{
	/**
	 * Radius of displayed image in user's profile
	 */
	ProfileIcon(R.dimen.profile_icon_size),
	
	/**
	 * Chat group info image diameter
	 */
	ChatGroupHeaderIcon(R.dimen.chat_group_header_icon),
	
	/**
	 * Chat room info image diameter
	 */
	ChatRoomIcon(R.dimen.chat_room_icon_width),
	
	/**
	 * Radius of profile image displayed in call info
	 */
	CallIcon(R.dimen.call_icon_width),
	
	/**
	 * Radius of image displayed in end call screen
	 */
	EndCallIcon(R.dimen.end_call_profile_picture_width),
	
	/**
	 * Radius of image displayed in chat item
	 */
	ChatListIcon(R.dimen.profile_list_icon_width),
	
	/**
	 * Radius of image displayed in call history item
	 */
	CallListIcon(R.dimen.profile_list_icon_width),
	
	/**
	 * Radius of image displayed in contact list item, i.e. contacts tab
	 */
	ContactListIcon(R.dimen.profile_list_icon_width),
	
	/**
	 * Radius of incoming image
	 */
	InComingConfIcon(R.dimen.conf_Incoming_call_icon_radius),
	/**
	 * Several constants share profile_list_icon_width, so changing that dimension resizes chat,
	 * call-history and contact list icons together.
	 */
	;

	/** To print error if any **/
	private static final String TAG = ImageRadius.class.getSimpleName();
	int diameterResources;
	
	private ImageRadius(int diameterResources) {
		this.diameterResources = diameterResources;
	}
	
	/**
	 * Gets the calculated radius for the particular use of image, i.e. profile,
	 * call, end call, call history, chat or contacts. 
	 * @return radius (half the diameter) of image for particular use of image
	 */
	public int getRadius(Context context) {
		// Get diameter based on current resources
		return context.getResources().getDimensionPixelSize(diameterResources) / 2;
	}

	/**
	 * Gets the diameter for the particular use of image, i.e. profile,
	 * general list, chat, call, and contacts.
	 * 
	 */
	public int getDiameter(Context context){
        // Get diameter based on current resources
		if(context == null){
			Log.e(TAG,"Cannot get resources since context = null");
			return 0;
		}
		return context.getResources().getDimensionPixelSize(diameterResources);
	}
}
