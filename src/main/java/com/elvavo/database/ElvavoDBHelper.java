/*
 * Builds and migrates the app's SQLite schema through the DB table and view classes.
 * createAllTables lays out a new database in a fixed order: base tables first, then message and
 * participant tables, with views after the tables they follow. upgradeSchema enters a fall-through
 * switch at the stored version, so a database runs its own patch and every later one. After the
 * switch it always adds the contact message table and then rebuilds views. Patches that alter
 * tables behind a view only set a pending flag, and recreateFlaggedViews reads the flags once at
 * the end, after every patch has run.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;

class ElvavoDBHelper {
    /**
     * Each flag is only ever set to true, by the patches listed below, and is read only by
     * recreateFlaggedViews.
     */
    private boolean socialContactViewPending;
    private boolean elvavoUserViewPending;
    private boolean storeTransactionViewPending;
    private boolean storePackageAssetViewPending;
    private boolean chatParticipantViewPending;
    private boolean chatMessageViewPending;
    private boolean chatRoomViewPending;

    void createAllTables(final SQLiteDatabase db) {

        /*Always create tables in the following sequence*/
        /**Base table first*/
        DBSetting.createTable(db);
        DBElvavoUser.createTable(db);
        DBNativeContact.createTable(db);
        DBSocialContact.createTable(db);
        DBSocialNetwork.createTable(db);
        DBChatRoom.createTable(db);

        /**Message and participants*/
        DBChatMessage.createTable(db);
        DBChatParticipant.createTable(db);

        /**Other Tables*/
        DBAttribute.createTable(db);
        DBRelationship.createTable(db);
        DBUserProfile.createTable(db);
        DBMediaItem.createTable(db);
        DBBlockedUser.createTable(db);

        /**Media Related*/
        DBYouTubeHistory.createTable(db);
        DBiTunesHistory.createTable(db);
        DBYouKuHistory.createTable(db);

        DBSuggestedProfile.createTable(db);

        DBStoreItemAsset.createTable(db);
        DBStoreItemPackage.createTable(db);
        DBStorePackageAssetRelationship.createTable(db);
        DBStoreTransaction.createTable(db);
        DBStoreTransactionCategory.createTable(db);

        /**Views after table*/
        DBElvavoUserView.createView(db);
        // Here the social contact and store package-asset view classes get createIndexes instead
        // of createView; during upgrades, recreateView is called on them when they are flagged.
        DBSocialContactView.createIndexes(db);

        DBStorePackageAssetView.createIndexes(db);
        DBStoreTransactionView.createView(db);

        DBElvavoRateTable.createTable(db);
        DBCountry.createTable(db);
        DBSmsMessage.createTable(db);
        DBAdditionalIdentity.createTable(db);
        DBSocialAlert.createTable(db);
        DBRateTable.createTable(db);
        DBShatelChargingRate.createTable(db);
        DBShatelExchangeRate.createTable(db);
        DBShatelChargingRateInfo.createTable(db);
        DBShatelExchangeRateInfo.createTable(db);
        DBProcessingPurchaseTask.createTable(db);

        /** New table for Add friend request**/
        DBAddFriendRequest.createTable(db);

        DBUserIdentity.createTable(db);

        DBCallItem.createTable(db);

        /** Custom Contact Message **/
        DBContactMessage.createTable(db);

        /** Views that read the tables above come last **/
        DBChatParticipantView.createView(db);
        DBChatMessageView.createView(db);
        DBChatRoomView.createView(db);
    }

    /**
     * Returns false without touching the database when oldVersion is outside 100 to 140. Starting
     * at 136 runs patchMediaItemV2, patchChatRoomV3, patchMediaItemV3 and patchSetting, then
     * patchContactMessage, and rebuilds the chat message and chat room views. Starting at 140 runs
     * no numbered patch, but the contact message table is still created and the chat message view
     * rebuilt.
     */
    boolean upgradeSchema(SQLiteDatabase db, final int oldVersion) {
        switch(oldVersion) {
            case 100:
                patchSocialContact(db);
            case 101:
                patchMediaAndContacts(db);
            case 102:
                patchStoreTables(db);
            case 103:
                patchElvavoUserV2(db);
            case 104:
                patchUserAndChatMessages(db);
            case 105:
                patchStoreSettings(db);
            case 106:
                patchRateTables(db);
            case 107:
                cancelFailedMessages(db);
            case 108:
                patchAdditionalIdentity(db);
            case 109:
                patchApplyingSyncAndIdentity(db);
            case 110:
                patchNativeContactV2(db);
            case 111:
                patchShatelRates(db);
            case 112:
                patchShatelRatesAgain(db);
            case 113:
                patchChatParticipant(db);
            case 114:
                patchChatRoom(db);
            case 115:
                patchPurchaseTask(db);
            // An empty label shares the steps of the label below it, so 116 and 117 both start at
            // patchChatRoomV2, and likewise 128 and 129 both start at patchAddFriendRequest.
            case 116:
            case 117:
                patchChatRoomV2(db);
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
                // The original oldVersion is passed in, not the label reached, so the nested
                // switch picks steps by starting version: 100 takes its default branch, 119 runs
                // three steps and 123 runs none of them.
                patchMediaRoomParticipant(db, oldVersion);
            case 126:
                patchNativeContactAndSetting(db);
            case 127:
                patchSmsMessage(db);
            case 128:
            case 129:
                patchAddFriendRequest(db);
            case 130:
                patchNativeContactAndProfiles(db);
            case 131:
                patchChatMessageV2(db);
            case 132:
                patchChatMessageV3(db);
            case 133:
                patchUserIdentity(db);
            case 134:
                patchCallAndMessages(db);
            case 135:
                patchChatRoomAttributes(db);
            case 136:
                patchMediaItemV2(db);
            case 137:
                patchChatRoomV3(db);
            case 138:
                patchMediaItemV3(db);
            case 139:
                patchSetting(db);
                // Only this break and the one at 140 leave the switch; every earlier case falls
                // through to here.
                break;
            case 140:
                break;
            default:
                return false;
        }

        // Runs on every path that returns true, and because it sets its flag, the chat message
        // view is always rebuilt on those paths.
        patchContactMessage(db);

        //At the end, recreate the views if necessary
        recreateFlaggedViews(db);
        return true;
    }

    private void patchSocialContact(SQLiteDatabase db) {
        DBSocialContact.recreate(db);
    }

    private void patchMediaAndContacts(SQLiteDatabase db) {
        DBMediaItem.createTable(db);
        DBBlockedUser.createTable(db);

        DBSuggestedProfile.createTable(db);

        DBiTunesHistory.createTable(db);
        DBYouKuHistory.createTable(db);
        DBYouTubeHistory.createTable(db);

        DBUserProfile.upgradeTo102(db);
        DBChatMessage.migrateToMediaTable(db);

        DBSocialContact.addCoverUrlColumn(db);
        DBSocialContactView.createIndexes(db);
        // The rebuild is deferred to recreateFlaggedViews, which runs after all later patches.
        elvavoUserViewPending = true;
    }

    private void patchStoreTables(SQLiteDatabase db) {
        DBStoreItemAsset.createTable(db);
        DBStoreItemPackage.createTable(db);
        DBStorePackageAssetRelationship.createTable(db);
        DBStoreTransaction.createTable(db);
        DBStoreTransactionCategory.createTable(db);

        DBStorePackageAssetView.createIndexes(db);
        DBStoreTransactionView.createView(db);

        DBSocialAlert.createTable(db);
        socialContactViewPending = true;
        elvavoUserViewPending = true;
    }

    private void patchElvavoUserV2(SQLiteDatabase db) {
        DBElvavoUser.addAddressBookIntegrationRawIdColumn(db);
    }

    /**
     * Entered from 104 and, by fall-through, from every lower start, so a database starting at 101
     * runs the profile, media, cover-url and raw-id steps of patchMediaAndContacts and
     * patchElvavoUserV2 a second time.
     */
    private void patchUserAndChatMessages(final SQLiteDatabase db) {
        Log.debug("No DB patch 101");

        Log.debug("Apply DB patch 102");
        DBUserProfile.upgradeTo102(db);
        DBChatMessage.migrateToMediaTable(db);
        DBSocialContact.addCoverUrlColumn(db);

        Log.debug("No DB patch 103");

        Log.debug("Apply DB patch 104");
        DBElvavoUser.addAddressBookIntegrationRawIdColumn(db);

        socialContactViewPending = true;
        elvavoUserViewPending = true;
        storeTransactionViewPending = true;
        storePackageAssetViewPending = true;

        Log.debug("DB version 105 patches all applied!");
    }

    private void patchStoreSettings(SQLiteDatabase db) {
        DBStoreTransaction.recreateTable(db);
        DBStoreTransactionCategory.recreateTable(db);
        ContentValues value = new ContentValues();
        value.put("key", ElvavoDatabase.Store.getMyApplyingSynced.getKey());
        value.put("value", 0);
        // CONFLICT_REPLACE replaces a row that clashes on a unique column instead of failing.
        // patchApplyingSyncAndIdentity writes the same key with 0 again for any start up to 109.
        long post = db.insertWithOnConflict(DBSetting.table.getTableName(), null, value, SQLiteDatabase.CONFLICT_REPLACE);
        Log.debug("Updated GetMyApplyingSynced : " + post);
    }

    private void patchRateTables(SQLiteDatabase db) {
        DBElvavoRateTable.createTable(db);
        DBCountry.createTable(db);
        DBSmsMessage.createTable(db);

        DBMediaItem.createMessageIdIndex(db);

        DBUserProfile.upgradeTo107(db);

        DBSuggestedProfile.addThumbColumns(db);
        elvavoUserViewPending = true;
    }

    /**
     * Every message with status OUTGOING_DELIVERY_FAILED or OUTGOING_DELIVERING becomes INVALID,
     * and the number of changed rows is only logged.
     */
    private void cancelFailedMessages(final SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("status", IM800Message.MessageStatus.INVALID.name());
        String where = "status=? OR status=?";
        String[] params = new String[]{
                IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED.name(),
                IM800Message.MessageStatus.OUTGOING_DELIVERING.name()
        };
        int changedCount = db.update(ElvavoTable.ChatMessage.getTableName(), values, where, params);
        Log.debug("Failed messages in <= Elvavo 2.4.0 canceled resend : " + changedCount);
    }

    private void patchAdditionalIdentity(SQLiteDatabase db) {
        DBAdditionalIdentity.createTable(db);
    }

    private void patchApplyingSyncAndIdentity(SQLiteDatabase db) {
        ContentValues value = new ContentValues();
        value.put("key", ElvavoDatabase.Store.getMyApplyingSynced.getKey());
        value.put("value", 0);
        long post = db.insertWithOnConflict(DBSetting.table.getTableName(), null, value, SQLiteDatabase.CONFLICT_REPLACE);
        Log.debug("Updated GetMyApplyingSynced : " + post);

        // The indexes are dropped first, and then createTable runs for a table that
        // patchAdditionalIdentity already created for any start up to 108.
        DBAdditionalIdentity.dropIndexes(db);
        DBAdditionalIdentity.createTable(db);
    }

    private void patchNativeContactV2(SQLiteDatabase db) {
        DBNativeContact.addSetVersionColumns(db);
    }

    private void patchShatelRates(SQLiteDatabase db) {
        DBSocialAlert.createTable(db);
        DBRateTable.createTable(db);
        DBShatelChargingRate.createTable(db);
        DBShatelExchangeRate.createTable(db);
        DBShatelChargingRateInfo.createTable(db);
        DBShatelExchangeRateInfo.createTable(db);
    }

    private void patchShatelRatesAgain(SQLiteDatabase db) {
        // Runs the same six creates again, so a database starting at 111 or lower reaches both
        // this method and patchShatelRates.
        patchShatelRates(db);
    }

    private void patchChatParticipant(SQLiteDatabase db) {
        DBChatParticipant.addRoleColumn(db);
    }

    private void patchChatRoom(SQLiteDatabase db) {
        DBChatRoom.addVersionColumns(db);
    }

    private void patchPurchaseTask(SQLiteDatabase db) {
        DBProcessingPurchaseTask.createTable(db);
    }

    private void patchChatRoomV2(SQLiteDatabase db) {
        DBChatRoom.addLocationColumn(db);
    }

    /**
     * 119 to 121 fall through, so each runs its own step and those after it. 122 to 125 run none.
     * Any other value, including versions below 118, runs all four steps plus the name column. The
     * three steps after the switch always run.
     */
    private void patchMediaRoomParticipant(SQLiteDatabase db, int oldVersion) {
        switch (oldVersion) {
            case 119:
                DBMediaItem.addThumbnailColumn(db);
            case 120:
                DBChatRoom.updateGroupOwner(db);
            case 121:
                DBChatParticipant.addVersionColumn(db);
                break;
            case 122:
            case 123:
            case 124:
            case 125:
                break;
            default:
                DBSocialContact.addNameColumn(db);
                DBMediaItem.addThumbnailColumn(db);
                DBChatRoom.updateGroupOwner(db);
                DBChatParticipant.addVersionColumn(db);
                break;
        }

        // These three steps run for every version that reaches this method, whichever branch the
        // switch took.
        DBChatMessage.addVersionColumns(db);
        DBChatRoom.addLastReadMsgIdColumns(db);
        DBAttribute.migrateTable(db);
    }

    private void patchNativeContactAndSetting(SQLiteDatabase db) {
        DBNativeContact.addSetColumns(db);
        DBSetting.markSystemFlagSet(db);
    }

    private void patchSmsMessage(SQLiteDatabase db) {
        DBSmsMessage.addRoomIdColumn(db);
    }

    private void patchAddFriendRequest(SQLiteDatabase db) {
        DBAddFriendRequest.createTable(db);
    }

    private void patchNativeContactAndProfiles(SQLiteDatabase db) {
        DBNativeContact.rebuildIndexes(db);
        DBSuggestedProfile.addStatusColumn(db);
        DBUserProfile.upgradeTo131(db);
    }

    private void patchChatMessageV2(SQLiteDatabase db) {
        DBChatMessage.addInquiryIdColumn(db);
    }

    private void patchChatMessageV3(SQLiteDatabase db) {
        DBChatMessage.markControlMessagesAsGroupChat(db);
    }

    private void patchUserIdentity(SQLiteDatabase db) {
        DBUserIdentity.migrateFromSettings(db);
        DBElvavoUser.addSubscriptionStatusColumn(db);
        elvavoUserViewPending = true;
    }

    private void patchCallAndMessages(SQLiteDatabase db) {
        DBCallItem.createTable(db);
        DBChatMessage.recreateWithParticipants(db);
        DBMediaItem.recreateTable(db);
        DBSmsMessage.migrateTable(db);
        DBChatRoom.addUnreadCountColumn(db);
        DBChatParticipant.recreateTable(db);
        DBUserIdentity.addVerifiedColumn(db);
        DBSetting.saveCountryInfo(db);
        // The chat message, media item and participant tables are recreated above, and all three
        // chat views are flagged for rebuilding.
        chatParticipantViewPending = true;
        chatMessageViewPending = true;
        chatRoomViewPending = true;
    }

    private void patchChatRoomAttributes(SQLiteDatabase db) {
        DBChatRoom.addPropertiesSyncedColumn(db);
        DBAttribute.migrateNotifications(db);
    }

    private void patchMediaItemV2(SQLiteDatabase db) {
        DBMediaItem.addShouldProcessFileColumn(db);
        chatMessageViewPending = true;
    }

    private void patchChatRoomV3(SQLiteDatabase db) {
        DBChatRoom.updateSingleChatOwner(db);
        chatRoomViewPending = true;
    }

    private void patchMediaItemV3(SQLiteDatabase db) {
        DBMediaItem.fillEmbeddedResourceAttributes(db);
        chatMessageViewPending = true;
    }

    private void patchSetting(SQLiteDatabase db) {
        DBSetting.saveSignedInState(db);
    }

    private void patchContactMessage(SQLiteDatabase db) {
        DBContactMessage.createTable(db);
        chatMessageViewPending = true;
    }

    /**
     * Each flagged view is rebuilt once, however many patches flagged it. The three chat views
     * follow the order used in createAllTables: participant, then message, then room.
     */
    private void recreateFlaggedViews(SQLiteDatabase db) {
        if (socialContactViewPending) DBSocialContactView.recreateView(db);
        if (elvavoUserViewPending) DBElvavoUserView.recreateView(db);
        if (storeTransactionViewPending) DBStoreTransactionView.recreateView(db);
        if (storePackageAssetViewPending) DBStorePackageAssetView.recreateView(db);
        if (chatParticipantViewPending) DBChatParticipantView.recreateView(db);
        if (chatMessageViewPending) DBChatMessageView.recreateView(db);
        if (chatRoomViewPending) DBChatRoomView.recreateView(db);
    }
}
