/*
 * Runs one address book upload. It reads what changed in the phone's native contacts since the
 * stored copy and records those edits in an unsaved ManagedObjectContext. It then sends the new,
 * changed and removed entries to the server in requests of at most 200 entries each. Server
 * replies mark which phone numbers belong to application users on the same edited records. A
 * CountDownLatch sized to the number of requests makes runSync wait for every reply, error or send
 * failure before the context is saved and the roster refreshed. Keep-alive on the connection is
 * turned on once a connection is confirmed, and turned off by finishSync or by the send-failure
 * path.
 */
package com.elvavo.account;

import android.content.Context;

import com.m800.sdk.user.contact.NativeAddressBookContact;
import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoRequest;
import com.elvavo.channel.packet.ElvavoResponse;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.management.messages.MUMSSyncAddressBookRequest;
import com.elvavo.management.messages.MUMSSyncAddressBookResponse;
import com.elvavo.management.messages.dto.MUMSContactInAddressBook;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class ContactSyncTask implements Callable {
    private static final String TAG = "ContactSyncTask";

    // Maximum number of updated and deleted entries sent in one request
    private static final int MAX_SYNC_ADDRESS_BOOK_ENTRY_LIMIT = 200;

    /**
     * When true, every address book contact is uploaded, not just the changes, and the first
     * request asks the server to clear previously stored data; later requests of the same run send
     * false.
     */
    private boolean clearPreviousData;
    /**
     * When true, the server exchange is skipped, but the local edits are still saved and the
     * roster refreshed.
     */
    private boolean rosterDisabled;
    private Context context;
    private ElvavoConnectMassMarket connect;

    public ContactSyncTask(Context context, boolean clearPreviousData, boolean rosterDisabled, ElvavoConnectMassMarket connecet) {
        this.clearPreviousData = clearPreviousData;
        this.rosterDisabled = rosterDisabled;
        this.connect = connecet;
        this.context = context;
    }

    /**
     * runSync returns Success, Error_NoConnection or Error_NativeAddressBook; an interrupt while
     * waiting for replies is thrown rather than mapped to a value.
     */
    public enum ContactSyncResult {
        Success,
        Error_RequestTooFrequent,
        Error_OtherTaskRunning,
        Error_NoConnection,
        Error_NoResponse,
        Error_NativeAddressBook,
        Error_InvalidUser,
        Error_InvalidRequest
    }

    /**
     * The Callable has no type argument, so the ContactSyncResult from runSync is handed back as a
     * plain Object.
     */
    @Override
    public Object call() throws Exception {
        return runSync();
    }

    public ContactSyncResult runSync() throws Exception {
        Log.debug(TAG, "Start ContactSyncTask...");
        // Both are filled by loadNativeContactChanges: the ids of stored contacts gone from the
        // address book, and one upload entry per new or changed contact id.
        Set<Long> deletedIds = new HashSet<>();
        Map<Long, MUMSContactInAddressBook> syncContacts = new HashMap<>();
        Map<Long, NativeAddressBookContact> updatedDbContacts;
        try {
            updatedDbContacts = NativeContactHelper.loadNativeContactChanges(context, deletedIds, syncContacts, connect.getAddressBookLoader(),
                    clearPreviousData);
        } catch (Exception e) {
            Log.error(TAG, "Failed to load native contacts", e);
            // Nothing has been edited yet, so no context is passed; finishSync still refreshes the
            // roster and clears keep-alive.
            finishSync(null, connect);
            return ContactSyncResult.Error_NativeAddressBook;
        }

        ManagedObjectContext moc = new ManagedObjectContext();
        // Edits go into moc only and are written by finishSync, so the early returns below that
        // skip finishSync leave them unsaved.
        Map<Long, DBNativeContact> editingDbContacts = NativeContactHelper.saveNativeContacts(moc, updatedDbContacts);

        if (!connect.isConnected()) {
            Log.info(TAG, "No ElvavoConnect! Cannot do contact sync with server.");
            return ContactSyncResult.Error_NoConnection;
        }
        // Paired with setKeepAlive(false) in finishSync.
        connect.setKeepAlive(true);

        // With clearPreviousData a request is sent even when nothing changed, so the server is
        // still told to clear its data; a disabled roster skips the upload entirely.
        if ((!clearPreviousData && syncContacts.values().isEmpty() && deletedIds.isEmpty())
                || rosterDisabled) {
            Log.debug(TAG, "Sync Complete (No contacts need to sync or roster is disabled)");
            finishSync(moc, connect);
            return ContactSyncResult.Success;
        }

        List<MUMSSyncAddressBookRequest> requests = new ArrayList<>();
        // Starts at combined index 0 with copies of the collected entries; deleted ids fill each
        // request first, and updated entries use what is left of the 200-entry limit.
        buildSyncRequests(
                requests,
                clearPreviousData,
                0,
                new ArrayList<MUMSContactInAddressBook>(syncContacts.values()),
                new ArrayList<Long>(deletedIds)
        );

        // One count per request; each reply, error or failed send counts down once, so await
        // returns after all requests are settled.
        CountDownLatch countDownLatch = new CountDownLatch(requests.size());

        if (sendSyncRequests(requests, editingDbContacts, connect, countDownLatch) != ElvavoError.NO_ERROR.getCode()) {
            // Only a missing channel gives a non-zero code here, and in that case nothing was
            // sent.
            connect.setKeepAlive(false);
            return ContactSyncResult.Error_NoConnection;
        }

        try {
            countDownLatch.await();
        } finally {
            // Runs even if await is interrupted, so keep-alive is always cleared; the save then
            // includes whatever replies were applied so far.
            finishSync(moc, connect);
        }

        return ContactSyncResult.Success;
    }

    /**
     * Splits the entries into requests appended to result, calling itself until all are placed;
     * beginIndex runs through the deleted entries first and then the updated entries as one
     * sequence. Example: 250 deleted and 100 updated give two requests, first deleted 0 to 199,
     * then deleted 200 to 249 plus updated 0 to 99 with quota 200 - 50 = 150.
     */
    private void buildSyncRequests(List<MUMSSyncAddressBookRequest> result,
                                          boolean clearPreviousData,
                                          int beginIndex,
                                          List<MUMSContactInAddressBook> updatedEntries,
                                          List<Long> deletedEntries) {

        // runSync always passes non-null lists, so it never stops here; with both lists empty, one
        // request is still built, carrying only the clear flag.
        if ((updatedEntries == null || updatedEntries.size() == 0)
                && deletedEntries == null) {
            Log.debug(TAG, "sendSyncAddressBookRequests stop - No updatedEntries and no deletedEntries.");
            return;
        }

        List<MUMSContactInAddressBook> sliceUpdatedEntries = null;
        List<Long> sliceDeletedEntries = null;
        boolean isLastEntry = true;
        int used = 0;
        int updatedCount = 0;
        int deletedCount = 0;
        int index = beginIndex;

        // Build delete entries
        if (deletedEntries != null) {
            // When index is past the deleted entries, this call carries only updated entries.
            if (index < deletedEntries.size()) {
                used = deletedEntries.size() - index;
                // Takes all remaining deleted ids, or 200 if more remain, in which case another
                // request is needed.
                isLastEntry = used <= MAX_SYNC_ADDRESS_BOOK_ENTRY_LIMIT;

                if (isLastEntry) {
                    used = deletedEntries.size() - index;
                }
                else {
                    used = MAX_SYNC_ADDRESS_BOOK_ENTRY_LIMIT;
                }

                deletedCount += used;
                sliceDeletedEntries = deletedEntries.subList(index, index+used);

                index += used;
            }
            else {
                Log.debug(TAG, "Synced all deleted entry already.");
            }
        }

        // Build update entries
        if (updatedEntries != null) {
            // Updated entries fill whatever the deleted entries left of the 200-entry limit.
            int quota = MAX_SYNC_ADDRESS_BOOK_ENTRY_LIMIT - deletedCount;
            // Position in the updated entries, counted after all deleted entries
            int updateIndexStop = index - (deletedEntries != null ? deletedEntries.size() : 0);

            // No room is left, so another request is needed if there are any updated entries.
            if (quota <= 0) {
                Log.debug(TAG, "All sync quota used by delete entries already...");
                if (updatedEntries.size() > 0) {
                    isLastEntry = false;
                }
            }
            else if (updateIndexStop < 0) {
                Log.wtf(TAG, "Some logic is wrong here!!!");
            }
            else {
                // Example: 100 updated entries from position 0 with quota 150 gives 100 <= 150, so
                // all 100 go into this request.
                isLastEntry = updatedEntries.size() <= updateIndexStop + quota;

                if (isLastEntry) {
                    used = updatedEntries.size() - updateIndexStop;
                }
                else {
                    used = quota;
                }

                updatedCount += used;
                sliceUpdatedEntries = updatedEntries.subList(updateIndexStop, updateIndexStop + used);

                index += used;
            }
        }

        Log.debug(TAG, "Updated entries count = " + updatedCount);
        Log.debug(TAG, "Delete entries count = " + deletedCount);

        MUMSSyncAddressBookRequest request = new MUMSSyncAddressBookRequest();

        String user = ElvavoDatabase.User.getCurrentUser();
        request.setUsername(ElvavoStringUtils.parseName(user));
        request.setCarrierName(ElvavoStringUtils.parseServer(user));
        // Only the first call carries the caller's flag; the recursive call below passes false, so
        // only the first request asks for clearing.
        request.setClearPreviousData(clearPreviousData);

        // Empty slices are left unset rather than sent as empty lists.
        if (sliceUpdatedEntries != null && sliceUpdatedEntries.size() > 0) {
            request.setUpdatedEntries(sliceUpdatedEntries);
        }

        if (sliceDeletedEntries != null && sliceDeletedEntries.size() > 0) {
            request.setDeletedEntries(sliceDeletedEntries);
        }
        result.add(request);

        if (!isLastEntry) {
            // index is where the next request resumes in the combined deleted-then-updated
            // sequence.
            buildSyncRequests(result, false, index, updatedEntries, deletedEntries);
        }
    }

    /**
     * Sends the requests in order on the connection's channel, each stamped with the device id and
     * application key. Returns NOT_CONNECTED_SERVER without sending anything when there is no
     * channel, otherwise NO_ERROR.
     */
    private int sendSyncRequests(List<MUMSSyncAddressBookRequest> requests,
                                        final Map<Long, DBNativeContact> editingDbContacts,
                                        IElvavoConnect connect,
                                        final CountDownLatch countDownLatch) {

        ElvavoChannel channel = connect == null ? null : connect.getChannel();

        if (channel == null) {
            Log.error(TAG, "Failed to sendSyncAddressBookRequests, no valid channel!");
            return ElvavoError.NOT_CONNECTED_SERVER.getCode();
        }

        String deviceId = connect.getConfiguration().getUniqueIdentifier();
        String appKey = connect.getConfiguration().getApplicationKey();

        boolean firstEntry = true;
        for (MUMSSyncAddressBookRequest request: requests) {
            request.setDeviceId(deviceId);
            request.setApplicationKey(appKey);

            ElvavoRequest iq = new ElvavoRequest(request);

            // Waits three seconds between consecutive requests, but not before the first.
            if (firstEntry) {
                firstEntry = false;
            }
            else {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops sending the rest of the requests.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (channel.sendIQ(iq, new ElvavoIQCallback() {

                @Override
                public void onIQResultForId(String iqId, ElvavoIQ packet) {

                    if (packet instanceof ElvavoResponse) {
                        ElvavoResponse response = (ElvavoResponse) packet;
                        MUMSSyncAddressBookResponse syncResponse = response.getBodyAs(MUMSSyncAddressBookResponse.class);
                        // Enables the matching phones on the edited records, which the caller
                        // saves once the latch opens.
                        NativeContactHelper.applySyncResponse(editingDbContacts, syncResponse);
                    }

                    // Counted down after applying the response so that await returns only once the
                    // data is in place. Packets that are not a ElvavoResponse are counted too.
                    countDownLatch.countDown();
                }

                @Override
                public void onIQError(ElvavoIQ packet) {
                    Log.error(TAG, "Error on sync contact, code = " + packet.getPacketError().getErrorCode());
                    countDownLatch.countDown();
                }
            }) != ElvavoError.NO_ERROR.getCode()) {
                // A request the channel did not accept is counted down here, so the latch can
                // still reach zero.
                countDownLatch.countDown();
            }
        }
        return ElvavoError.NO_ERROR.getCode();
    }

    /**
     * Saves the edited contacts when a context is given, then refreshes the roster; keep-alive is
     * cleared in finally even when either of those throws.
     */
    private void finishSync(ManagedObjectContext moc, IElvavoConnect connect) {
        try {
            if (moc != null) {
                Log.debug(TAG, "Save native contacts into database");

                moc.save();
            }

            connect.getRoster().refresh();
        }
        finally {
            connect.setKeepAlive(false);
            Log.debug(TAG, "Contact sync finished");
        }
    }
}
