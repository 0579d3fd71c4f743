package com.elvavo.elvavo.ui.chatlist;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;

import com.elvavo.Log;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.type.ElvavoError;

/**
 * The chats root of the main screen: the chat list, which also receives the result of a group
 * room being created from it.
 */
public class ChatsListFragment extends ChatListFragment implements ElvavoChatRoom.Callback {
    private static final String TAG = "ChatsListFragment";

    /**
     * True from the room creation request until its result arrives.
     */
    private volatile boolean isCreatingRoom;

    public void setIsCreatingRoom(boolean creatingRoom) {
        isCreatingRoom = creatingRoom;
    }

    @Override
    public void complete() {
        Log.debug(TAG, "Room created");
        // The new room reaches the list through the chat list update broadcast.
        isCreatingRoom = false;
    }

    @Override
    public void error(final ElvavoError error, String message) {
        Log.error(TAG, "Room creation failed: " + error + " " + message);
        isCreatingRoom = false;
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = (error == ElvavoError.NETWORK_NOT_AVAILABLE)
                        ? ElvavoDialogFactory.createNoNetworkDialog(activity)
                        : ElvavoDialogFactory.createErrorDialog(activity, error.getCode());
                if (dialog != null) {
                    dialog.show();
                }
            }
        });
    }
}
