/*
 * Associates member kinds with badge drawable ids; NULL holds -1 where no icon is set.
 */
package com.elvavo.elvavo.utils.image;

import com.elvavo.elvavo.R;

public enum MemberType {
    NULL(-1),
    FACEBOOK(R.drawable.ico_facebook_user),
    SMS(R.drawable.ico_sms_chat),
    GROUP(R.drawable.ico_group_chat);

    private int mIcon;

    MemberType(final int icon) {
        mIcon =  icon;
    }

    public int getIcon() {
        return mIcon;
    }
}
