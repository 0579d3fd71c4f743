/*
 * Fetches one group's information from the server and applies it locally through the inherited
 * syncGroup, reporting the outcome to a listener. run sends a group info request for the room id
 * over the connection's channel. A GroupInfoResponse is applied and reported as success. A
 * different response type, an IQ error, a non-NO_ERROR send code or a missing channel is reported
 * as failure. The listener is called without a null check, so it must be set.
 */
package com.elvavo.chat.muc;

import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.packet.GroupInfoRequest;
import com.elvavo.chat.packet.GroupInfoResponse;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.type.ElvavoError;

/**
 * Task for updating group information from server to local.
 */
public class SyncGroupInfoTask extends SyncGroupTask implements Runnable {

    private static final String TAG = SyncGroupInfoTask.class.getSimpleName();

    private IElvavoConnect connect;
    private String roomId;
    private Listener listener;

    public SyncGroupInfoTask(IElvavoConnect connect, String roomId, Listener listener) {
        this.connect = connect;
        this.roomId = roomId;
        this.listener = listener;
    }

    @Override
    public void run() {
        ElvavoChannel elvavoChannel = connect.getChannel();
        if (elvavoChannel != null) {
            // sendIQ returns a status code; anything other than NO_ERROR is reported as failure
            // right away, apart from the callback.
            int code = elvavoChannel.sendIQ(new GroupInfoRequest(roomId), new ElvavoIQCallback() {
                @Override
                public void onIQResultForId(String packetId, ElvavoIQ rsp) {
                    // Only a GroupInfoResponse carries a group to apply; any other IQ type is
                    // treated as failure.
                    if (rsp instanceof GroupInfoResponse) {
                        GroupInfoResponse response = (GroupInfoResponse) rsp;
                        syncGroup(response.getGroup());
                        listener.onResult(true);
                    } else {
                        Log.error(TAG, "Received invalid response! roomId = " + roomId);
                        listener.onResult(false);
                    }
                }

                @Override
                public void onIQError(ElvavoIQ rsp) {
                    Log.error(TAG, "Failed to sync group info! roomId = " + roomId);
                    listener.onResult(false);
                }
            });

            if (code != ElvavoError.NO_ERROR.getCode()) {
                listener.onResult(false);
            }
        } else {
            Log.error(TAG, "elvavoChannel is null! Cannot sync group info!");
            listener.onResult(false);
        }

    }

    /**
     * Receives true after the group was applied, and false on each failure path.
     */
    public interface Listener {
        void onResult(boolean success);
    }

}
