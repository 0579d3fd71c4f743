/*
 * Pulls group membership from the server in pages of ten and applies each group through the
 * inherited syncGroup. run resumes after the group id stored by a previous run, blocks on
 * fetchPage for each page, stores each page's last id as the new cursor, and spaces requests at
 * least three seconds apart. A page of fewer than ten groups ends the loop and marks membership as
 * synced with the current time. No response, a non-membership response, a missing last id or an
 * interrupt ends it early. fetchPage turns the channel's callback into a blocking call with a
 * CountDownLatch and MembershipFetchCallback.
 */
package com.elvavo.chat.muc;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.chat.packet.GroupMembershipRequest;
import com.elvavo.chat.packet.GroupMembershipResponse;
import com.elvavo.chat.packet.element.ChatGroup;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.type.ElvavoError;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.jivesoftware.smack.packet.ResultSetPacket;

/**
 * Fetch the latest group membership page by page.
 */
public class SyncGroupMembershipTask extends SyncGroupTask implements Runnable {

    private static final String TAG = SyncGroupMembershipTask.class.getSimpleName();

    private IElvavoConnect connect;

    public SyncGroupMembershipTask(IElvavoConnect connect) {
        this.connect = connect;
    }

    @Override
    public void run() {
        Log.debug(TAG, "Start...");
        // The cursor persists across runs; an empty value starts from the first page, otherwise
        // fetching continues after that group id.
        String cursor = ElvavoDatabase.Chat.membershipSyncLastGroupId.getString();

        if (!TextUtils.isEmpty(cursor)) {
            Log.debug(TAG, "Continue previous task");
        }

        while (true) {
            final long startTime = System.currentTimeMillis();

            ElvavoIQ response = fetchPage(cursor);
            if (response == null) {
                Log.error(TAG, "Failed: cannot get response");
                break;
            }

            ElvavoPacketError packetError = response.getPacketError();
            // A packet error is only logged; the response type check below still decides whether
            // to go on.
            if (packetError != null) {
                ElvavoError error = packetError.getElvavoError();
                Log.error(TAG, "elvavoError: " + error.name());
            }

            if (response instanceof GroupMembershipResponse) {
                GroupMembershipResponse membershipResponse = (GroupMembershipResponse) response;
                Set<ChatGroup> groups = membershipResponse.getGroups();
                // Groups are applied before the cursor moves, so the stored cursor does not point
                // past a page whose groups were not applied.
                for (ChatGroup chatGroup : groups) {
                    syncGroup(chatGroup);
                }

                String lastGroupId = null;
                ResultSetPacket resultSet = response.getResultSet();
                if (resultSet != null) {
                    String last = resultSet.getLast();
                    if (!TextUtils.isEmpty(last)) {
                        lastGroupId = last;
                        // The cursor is saved after every page, so a run that stops midway resumes
                        // at the next page instead of starting over.
                        ElvavoDatabase.Chat.membershipSyncLastGroupId.setString(last);
                        cursor = last;
                        Log.debug(TAG, "last item is " + last);
                    } else {
                        Log.debug(TAG, "last item is missing in ResultSet");
                    }
                } else {
                    Log.debug(TAG, "ResultSet is missing");
                }

                // A page below the page size of 10, such as 7 groups, is the last page. A full
                // page of exactly 10 fetches again, and if that returns an empty page, the sync
                // ends there.
                if (groups.size() < 10) { // Max fetch page size
                    ElvavoDatabase.Chat.membershipSynced.setBoolean(true);
                    ElvavoDatabase.Chat.membershipSyncTime.setLong(System.currentTimeMillis());
                    Log.debug(TAG, "Success");
                    break;
                }

                if (!TextUtils.isEmpty(lastGroupId)) { // keep fetch if can continue
                    // Prevent from fetching too frequently
                    long requestTime = System.currentTimeMillis() - startTime;
                    // Each round takes at least 3000 ms: a request that took 1200 ms sleeps 1800
                    // ms, while one that took 3500 ms does not sleep.
                    if (requestTime < 3000L) {
                        try {
                            Thread.sleep((3000L - requestTime));
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag before leaving the loop so the interrupt
                            // stays visible to the caller.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    continue;
                } else {
                    // A full page without a last id leaves no cursor to continue from, so the loop
                    // stops without marking the sync done.
                    Log.debug(TAG, "Failed: missing lastItemId)");
                    break;
                }
            } else {
                Log.error(TAG, "Failed: invalid response");
                break;
            }
        }
        // Group syncing is switched off after every exit from the loop, successful or not.
        connect.setGroupSyncing(false);
    }

    private ElvavoIQ fetchPage(String lastGroupId) {
        // Page size 10 must match the groups.size() < 10 check in run, which treats a shorter page
        // as the last.
        final GroupMembershipRequest request = new GroupMembershipRequest(10, lastGroupId);

        // A new latch is made per page; the callback counts it down on either a result or an
        // error.
        CountDownLatch latch = new CountDownLatch(1);
        MembershipFetchCallback callback = new MembershipFetchCallback(latch);
        ElvavoChannel channel = connect.getChannel();

        // A null return here makes run log "cannot get response" and stop.
        if (channel == null) {
            return null;
        }

        Log.debug(TAG, "Send group membership request, page size: 10, after group id: " + lastGroupId);
        int requestId = channel.sendIQ(request, callback);
        // Waits only when the send returned NO_ERROR, and await has no timeout, so the thread
        // blocks until the callback fires. Otherwise the callback's current response, null if it
        // has not run, is returned without waiting.
        if (requestId == ElvavoError.NO_ERROR.getCode()) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // An interrupt while waiting returns null, which run treats as no response.
                return null;
            }
        }

        return callback.getResponse();
    }

    /**
     * Holds the single IQ reply for one page: the channel's callback writes it, and the thread in
     * fetchPage reads it after the latch opens.
     */
    private class MembershipFetchCallback implements ElvavoIQCallback {
        private ElvavoIQ response;
        private CountDownLatch latch;
        private MembershipFetchCallback(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void onIQResultForId(String packetId, ElvavoIQ rsp) {
            setResponse(rsp);
            latch.countDown();
        }

        @Override
        public void onIQError(ElvavoIQ rsp) {
            setResponse(rsp);
            latch.countDown();
        }

        /**
         * Synchronized accessors make the reply written in the callback visible to the thread that
         * reads it.
         */
        private synchronized void setResponse(ElvavoIQ response) {
            this.response = response;
        }

        private synchronized ElvavoIQ getResponse() {
            return response;
        }
    }
}
