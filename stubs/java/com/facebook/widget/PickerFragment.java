/*
 * Stand-in for classes of the Facebook Android SDK 3.x (com.facebook.android:facebook-android-sdk
 * 3.23.1), which cannot stand beside the 4.x SDK the app uses (both define com.facebook.*).
 * A fragment that lists Graph objects for the user to pick. The Graph API calls the 3.x pickers
 * made are no longer served, so loading reports an error to the OnErrorListener and nothing can
 * be picked.
 */
package com.facebook.widget;

import android.support.v4.app.Fragment;

import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.List;

public abstract class PickerFragment<T> extends Fragment {
    private final List<T> selection = new ArrayList<T>();
    private OnErrorListener onErrorListener;
    private OnDoneButtonClickedListener onDoneButtonClickedListener;

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    public void setOnDoneButtonClickedListener(OnDoneButtonClickedListener onDoneButtonClickedListener) {
        this.onDoneButtonClickedListener = onDoneButtonClickedListener;
    }

    public List<T> getSelection() {
        return new ArrayList<T>(selection);
    }

    public void loadData(boolean forceReload) {
        if (onErrorListener != null) {
            onErrorListener.onError(this, new FacebookException("The friend list is not available"));
        }
    }

    public interface OnErrorListener {
        void onError(PickerFragment<?> fragment, FacebookException error);
    }

    public interface OnDoneButtonClickedListener {
        void onDoneButtonClicked(PickerFragment<?> fragment);
    }
}
