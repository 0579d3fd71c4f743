/*
 * Stand-in for classes of the Facebook Android SDK 3.x (com.facebook.android:facebook-android-sdk
 * 3.23.1), which cannot stand beside the 4.x SDK the app uses (both define com.facebook.*).
 * The friend picker (see PickerFragment).
 */
package com.facebook.widget;

import android.os.Bundle;

import com.facebook.model.GraphUser;

public class FriendPickerFragment extends PickerFragment<GraphUser> {
    private boolean multiSelect;

    public FriendPickerFragment() {
    }

    public FriendPickerFragment(Bundle args) {
        setArguments(args);
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
