/*
 * Maps each member type to the drawable resource used as its icon; NULL carries -1 instead of a
 * resource, and getIcon returns it as is.
 */
package com.elvavo.elvavo.utils.media.image;

import com.elvavo.elvavo.R;

public enum MemberType
{
	NULL                (-1),
    FACEBOOK            (R.drawable.ico_facebook_user),
    SMS                 (R.drawable.ico_sms_chat),
    GROUP				(R.drawable.ico_group_chat),
    ;

    private int mIcon;
    MemberType(int aIcon){
        mIcon = aIcon;
    }

    public int getIcon(){
        return mIcon;
    }
}
