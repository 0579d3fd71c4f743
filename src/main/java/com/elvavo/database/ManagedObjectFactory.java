/*
 * Holds the database-layer helpers that turn table rows into managed objects and run the common
 * lookups, inserts, updates and deletes for each table. fetchObjectOfTable maps an ElvavoTable to
 * a new instance, except that Setting rows go through DBSetting.cache so one key maps to one
 * shared object, and then fills it from the cursor when one is open. Nested static classes group
 * the operations per table. Most of them work through a ManagedObjectContext: they query objects,
 * create new ones and commit them with save(). Others issue direct deleteRows/updateRows calls or
 * raw queries through CursorFactory. Find methods with an autoCreate or create flag return the
 * stored row when there is one; otherwise they create a new object in the caller's context, and
 * that context still has to be saved.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.chat.ChatConstant;
import com.elvavo.chat.message.IM800Message.MessageContentType;
import com.elvavo.chat.message.IM800Message.MessageStatus;
import com.elvavo.chat.room.DBChatRoomListener;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.filetransfer.FileDownload;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.enums.IdentityType;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.v2.MUMSUserIdentity;
import com.elvavo.utils.ElvavoAssetUtil;
import com.elvavo.utils.ElvavoStringUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagedObjectFactory{
    /**
     * Tag passed to the Log calls of this class and of every nested class below.
     */
    private static final String LOG_TAG = "ManagedObjectFactory";

    /**
     * Private constructor: every member is static, so no instance is ever made.
     */
    private ManagedObjectFactory(){}

    /**
     * The newX factories each return a new instance of one managed type. The private ones are
     * called only from inside this class, mostly from fetchObjectOfTable.
     */
    private static DBAttribute newAttribute(){
        return new DBAttribute();
    }

    public static DBChatMessage newChatMessage(){
        return new DBChatMessage();
    }

    public static DBChatParticipant newChatParticipant(){
        return new DBChatParticipant();
    }

    public static DBChatRoom newChatRoom(){
        return new DBChatRoom();
    }

    public static DBElvavoUser newElvavoUser(){
        return new DBElvavoUser();
    }

    public static DBElvavoUserView newElvavoUserView(){
        return new DBElvavoUserView();
    }

    public static DBNativeContact newNativeContact(){
        return new DBNativeContact();
    }

    /**
     * Returns the one DBSetting object for a key, so every reader of a setting shares it. When the
     * cursor is open, the key argument is replaced by the row's "key" column, and a cached object
     * for that key is returned as is; fetchObjectOfTable then loads the current row into that
     * shared object. Otherwise a new object is made and cached under the key. With a null key it
     * is logged and left out of the cache. The method is synchronized on the factory class, so two
     * threads that both miss the cache cannot cache two different objects for one key.
     */
    private static synchronized DBSetting loadSetting(String key, Cursor c){
        DBSetting setting = null;
        if (c != null && !c.isClosed()){
            // The cursor must already sit on a row that has a "key" column; the value read here
            // overrides whatever key the caller passed.
            key = c.getString(c.getColumnIndex("key"));

            if (key != null) {
                setting = DBSetting.cache.get(key);
                if (setting != null) return setting;
            }
        }

        // Reached on a cache miss, or when no usable cursor was given and the caller's key is used
        // instead.
        setting = new DBSetting();
        if (key == null) {
            Log.wtf("Asset DB object new with null key!!!");
        } else {
            // Caching happens before any row data is loaded, so later lookups of this key receive
            // this same object even while it is still empty.
            DBSetting.cache.put(key, setting);
        }

        return setting;
    }

    public static DBSocialContact newSocialContact(){
        return new DBSocialContact();
    }

    public static DBSocialContactView newSocialContactView(){
        return new DBSocialContactView();
    }

    private static DBSocialNetwork newSocialNetwork(){
        return new DBSocialNetwork();
    }

    private static DBRelationship newRelationship(){
        return new DBRelationship();
    }

    private static DBUserProfile newUserProfile(){
        return new DBUserProfile();
    }

    public static DBBlockedUser newBlockedUser(){
        return new DBBlockedUser();
    }

    public static DBYouTubeHistory newYouTubeHistory(){
        return new DBYouTubeHistory();
    }

    public static DBYouKuHistory newYouKuHistory(){ return new DBYouKuHistory(); }

    public static DBiTunesHistory newiTunesHistory() { return new DBiTunesHistory();}

    public static DBSuggestedProfile newSuggestedProfile(){
        return new DBSuggestedProfile();
    }

    public static DBMediaItem newMediaItem(){
        return new DBMediaItem();
    }

    private static DBStorePackageAssetRelationship newStorePackageAssetRelationship(){
        return new DBStorePackageAssetRelationship();
    }

    private static DBStoreItemAsset newStoreItemAsset(){
        return new DBStoreItemAsset();
    }

    public static DBStoreItemPackage newStoreItemPackage(){
        return new DBStoreItemPackage();
    }

    private static synchronized DBStoreTransaction newStoreTransaction(){
        return new DBStoreTransaction();
    }

    private static DBStoreTransactionCategory newStoreTransactionCategory(){
        return new DBStoreTransactionCategory();
    }

    private static DBCountry newCountry(){
        return new DBCountry();
    }

    private static DBAdditionalIdentity newAdditionalIdentity(){
        return new DBAdditionalIdentity();
    }
    public static DBSocialAlert newSocialAlert(){ return new DBSocialAlert();}

    public static  DBRateTable newRateTable(){return new DBRateTable();}

    public static DBShatelChargingRate newShatelChargingRate() {return new DBShatelChargingRate();}
    public static DBShatelExchangeRate newShatelExchangeRate() {return new DBShatelExchangeRate();}

    public static DBShatelChargingRateInfo newShatelChargingRateInfo() {return new DBShatelChargingRateInfo();}
    public static DBShatelExchangeRateInfo newShatelExchangeRateInfo() {return new DBShatelExchangeRateInfo();}

    public static DBProcessingPurchaseTask newProcessingPurchaseTask(){
        return new DBProcessingPurchaseTask();
    }

    public static DBSmsMessage newSmsMessage(){
        return new DBSmsMessage();
    }

    public static DBAddFriendRequest newAddFriendRequest() { return new DBAddFriendRequest(); }

    private static DBUserIdentity newUserIdentity(){
        return new DBUserIdentity();
    }

    public static DBCallItem newCallItem(){
        return new DBCallItem();
    }

    public static DBContactMessage newContactMessage(){
        return new DBContactMessage();
    }

    private static DBChatParticipantView newChatParticipantView(){
        return new DBChatParticipantView();
    }

     /**
      * Looks up by key alone. Both this method and fetchObjectFromCursor delegate to the table's
      * own fromCursor, passing null for whichever input they lack.
      */
     static <T extends ManagedObject> T fetchObject(M800Table table, Object key){
        return fetchLegacyObject(table, null, key);
    }

     static <T extends ManagedObject> T fetchObjectFromCursor(M800Table table, Cursor cursor){
        return fetchLegacyObject(table, cursor, null);
    }

    /**
     * The cast to T is unchecked. If the caller's T does not match the type the table produces,
     * the ClassCastException surfaces where the caller uses the result, not here.
     */
    private static <T extends ManagedObject> T fetchLegacyObject(M800Table table, Cursor cursor, Object key){
        return (T) table.fromCursor(cursor, key);
    }

    /**
     * Maps a ElvavoTable to a new managed object. Setting goes through the cache, and views share
     * the class of their base table. An unmapped table logs an error and returns null.
     */
    @SuppressWarnings("unchecked")
     static <T extends ManagedObject> T fetchObjectOfTable(ElvavoTable table, Cursor cursor, Object key){
        // Stays null for any table that has no case below; such a table falls through to the error
        // log and the method returns null.
        T object = null;
        // Switching on a null table throws NullPointerException before any object is made.
        switch (table){
            case Attribute:
                object = (T) newAttribute();
                break;
            case ChatMessage:
                object = (T) newChatMessage();
                break;
            case ChatParticipant:
                object = (T) newChatParticipant();
                break;
            case ChatRoom:
                object = (T) newChatRoom();
                break;

            case ElvavoUser:
                object = (T) newElvavoUser();
                break;

            case NativeContact:
                object = (T) newNativeContact();
                break;
            case SocialContact:
                object = (T) newSocialContact();
                break;
            case SocialNetwork:
                object = (T) newSocialNetwork();
                break;

            // Only the Setting case uses the key argument. It must be a String, otherwise the cast
            // throws ClassCastException. Because of the cache, the object returned may be one that
            // other callers already hold.
            case Setting:
                object = (T) loadSetting((String) key, cursor);
                break;
            case Relationship:
                object = (T) newRelationship();
                break;
            case UserProfile:
                object = (T) newUserProfile();
                break;
            case BlockedUser:
                object = (T) newBlockedUser();
                break;
            case YouTubeHistory:
                object = (T) newYouTubeHistory();
                break;
            case SuggestedProfile:
                object = (T) newSuggestedProfile();
                break;
            case ElvavoUserView:
                object = (T) newElvavoUserView();
                break;
            case MediaItem:
                object = (T) newMediaItem();
                break;
            case YouKuHistory:
                object = (T) newYouKuHistory();
                break;
            case iTunesHistory:
                object = (T) newiTunesHistory();
                break;
            case SocialContactView:
                object = (T) newSocialContactView();
                break;
            // The package-asset view and the asset table share DBStoreItemAsset, so rows from
            // either load into the same class.
            case StorePackageAssetView:
            case StoreItemAsset:
                object = (T) newStoreItemAsset();
                break;
            case StoreItemPackage:
                object = (T) newStoreItemPackage();
                break;
            case StorePackageAssetRelationship:
                object = (T) newStorePackageAssetRelationship();
                break;
            case StoreTransactionCategory:
                object = (T) newStoreTransactionCategory();
                break;
            // Rows from the transaction view load into the same DBStoreTransaction class as rows
            // from the base table.
            case StoreTransaction:
            case StoreTransactionView:
                object = (T) newStoreTransaction();
                break;
            case Country:
                object = (T) newCountry();
                break;
            case SmsMessage:
                object = (T) newSmsMessage();
                break;
            case AdditionalIdentity:
                object = (T) newAdditionalIdentity();
                break;
            case SocialAlert:
                object = (T) newSocialAlert();
                break;
            case ShatelRateTable:
                object = (T) newRateTable();
                break;
            case ElvavoRateTable:
                // This table has no factory method; its object is constructed directly.
                object = (T) new DBElvavoRateTable();
                break;
            case ShatelChargingRate:
                object = (T) newShatelChargingRate();
                break;
            case ShatelChargingRateInfo:
                object = (T) newShatelChargingRateInfo();
                break;
            case ShatelExchangeRate:
                object = (T) newShatelExchangeRate();
                break;
            case ShatelExchangeRateInfo:
                object = (T) newShatelExchangeRateInfo();
                break;
            case ProcessingPurchaseTask:
                object = (T) newProcessingPurchaseTask();
                break;
            case AddFriendRequest:
                object = (T) newAddFriendRequest();
                break;
            case UserIdentity:
                object = (T) newUserIdentity();
                break;
            case CallItem:
                object = (T) newCallItem();
                break;
            case ChatParticipantView:
                object = (T) newChatParticipantView();
                break;
            case ContactMessage:
                object = (T) newContactMessage();
                break;
        }

        // Loads only the row the cursor currently points at; positioning the cursor is the
        // caller's job. For Setting this overwrites the shared cached object with this row's
        // values.
        if (cursor != null && !cursor.isClosed() && object != null){
            object.loadFromCursor(cursor);
        }

        if (object == null){
            Log.e(LOG_TAG, "NO FOUND IN ElvavoTable:"+table.getTableName());
        }
        return object;
    }

    /**
     * Generic key/value rows: type and extra1 group the rows, name is the key within a group,
     * value is the payload.
     */
    public static class Attribute{
        /**
         * Save name and value to #DBAttribute table, it can be nick name or other attribute
         * @param type
         * @param name
         * @param extra1
         * @param value
         */
        public static void saveAttribute(String type,String name,String extra1, String value)
        {
            // Each call uses its own context, so the new row is committed by this method's own
            // save() and not by any caller context.
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            // A new object is created on every call, with no lookup of an existing row for the
            // same type, name and extra1.
            final DBAttribute attribute = (DBAttribute)managedObjectContext.create(ElvavoTable.Attribute);
            attribute.setType(type);
            attribute.setName(name);
            attribute.setExtra1(extra1);
            // A null value is stored as the empty string, so a null from getAttributeValue means
            // only "no row", never a stored null.
            attribute.setValue(value == null ? "" : value);
            Log.debug(LOG_TAG, "name:" + name + " value:" + value);
            managedObjectContext.save();
        }

        public static Map<String,String> getAttributeMap(String type,String extra1)
        {
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();

            Map<String,String> map = new HashMap<String, String>();
            List<DBAttribute> dbAttributeList = managedObjectContext.query(ElvavoTable.Attribute,"type=? AND extra1=?",new String[]{type,extra1});
            for(DBAttribute attribute : dbAttributeList)
            {
                // If several rows in the group share a name, the row the query lists last
                // overwrites the earlier ones in the map.
                map.put(attribute.getName(), attribute.getValue());
            }

            return map;
        }

        public static String getAttributeValue(String type, String name, String extra1)
        {
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            List<DBAttribute> dbAttributeList = managedObjectContext.query(ElvavoTable.Attribute, "type=? AND name=? AND extra1=?", new String[]{type, name, extra1});
            if (dbAttributeList.isEmpty())
            {
                return null;
            }
            else
            {
                // With several matching rows, the value of the first row the query returns is
                // used.
                return dbAttributeList.get(0).getValue();
            }
        }
    }


    public static class Nickname
    {
        /**
         * Updates the stored nickname row of the jid, or creates one when none exists, then
         * commits it with this method's own context.
         */
        public static void saveNickname(String jid, String nickname)
        {
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();

            DBAttribute attribute = null;
            attribute = findNicknameAttribute(managedObjectContext, jid);

            if (attribute == null)
            {
                // New rows are typed "nickname" and keyed by the normalized jid, which is the same
                // form findNicknameAttribute searches for.
                attribute = (DBAttribute)managedObjectContext.create(ElvavoTable.Attribute);
                attribute.setType("nickname");
                attribute.setName(ElvavoStringUtils.normalizeJid(jid));
            }

            // The nickname is stored as given; unlike Attribute.saveAttribute, a null is not
            // turned into an empty string.
            attribute.setValue(nickname);
            managedObjectContext.save();
        }

        static DBAttribute findNicknameAttribute(ManagedObjectContext managedObjectContext, String jid)
        {
            // saveNickname stores normalized jids as names, so the lookup normalizes too; a jid
            // passed in another form would otherwise miss its row.
            jid = ElvavoStringUtils.normalizeJid(jid);
            // A jid that normalizes to null is treated as not found, and no query is run.
            if (jid == null) {
                return (null);
            }

            List<DBAttribute> list = managedObjectContext.query(ElvavoTable.Attribute, "type=? AND name=?", new String[]{"nickname", jid});
            if (!list.isEmpty()) {
                return list.get(0);
            }

            return (null);
        }

        public static String getNickname(String jid)
        {
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            DBAttribute attribute = findNicknameAttribute(managedObjectContext, jid);
            if (attribute != null)
            {
                return attribute.getValue();
            }

            return (null);
        }
    }

    public static class ElvavoUser
    {
        /**
         * Sets the status of a known user and saves it; an unknown jid changes nothing.
         * findElvavoUser matches the jid exactly as given, with no normalization. A null status is
         * stored as "".
         */
        public static void updateElvavoUserField(String jid, String status)
        {
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            DBElvavoUser dbElvavoUser = findElvavoUser(jid, managedObjectContext);
            if (dbElvavoUser != null)
            {
                dbElvavoUser.setStatus(status == null ? "" : status);
                managedObjectContext.save();
            }
        }

        /**
         * Each row becomes its own DBElvavoUser. The cursor is closed here.
         */
        public static List<DBElvavoUser> listElvavoUsers(long contactId, String jidType, List<String> numbers)
        {
            List<DBElvavoUser> users = new ArrayList<>();
            // The query itself is built by ElvavoCursorFactory from the contact id, the numbers
            // and the jid type.
            Cursor cursor = ElvavoCursorFactory.queryUserByContact(contactId, numbers, jidType);
            if (cursor != null && !cursor.isClosed()){
                // An empty result leaves moveToFirst false, so the returned list is empty, not
                // null.
                if (cursor.moveToFirst()){
                    while(!cursor.isAfterLast()){
                        // A new object per row. These objects are loaded here directly and are not
                        // tied to any ManagedObjectContext by this method.
                        DBElvavoUser user = newElvavoUser();
                        user.loadFromCursor(cursor);
                        users.add(user);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            return users;
        }

        public static DBElvavoUser findElvavoUserByJid(String jid)
        {
            DBElvavoUser elvavoUser = null;
            // The jid is normalized before the lookup, unlike findElvavoUser, which matches the jid
            // as given.
            jid = ElvavoStringUtils.normalizeJid(jid);
            // Looks the jid up through ElvavoCursorFactory; only the first row is read, and the
            // cursor is closed afterwards.
            Cursor cursor = ElvavoCursorFactory.findUserByJid(jid);
            if (cursor != null && !cursor.isClosed())
            {
                if (cursor.moveToFirst())
                {
                    elvavoUser = newElvavoUser();
                    elvavoUser.loadFromCursor(cursor);
                }
                cursor.close();
            }
            return elvavoUser;
        }

        /**
         * The phone number stored for a jid, or null for an unknown jid.
         */
        public static String getPhoneNumberByJid(String jid)
        {
            DBElvavoUser elvavoUser = findElvavoUserByJid(jid);
            return elvavoUser == null ? null : elvavoUser.getPhone();
        }

        /**
         * The first user (lowest contactId) with the phone number, or null.
         */
        public static DBElvavoUser getElvavoUserByPhoneNumber(String phoneNumber)
        {
            List<DBElvavoUser> list = new ManagedObjectContext().query(ElvavoTable.ElvavoUser, "phone=?", new String[]{phoneNumber}, "contactId ASC");
            return list.isEmpty() ? null : list.get(0);
        }

        /**
         * Passes a null where clause to deleteRows, so every row of the ElvavoUser table is
         * removed; the returned number is the count of rows removed.
         */
        public static int countElvavoUsers()
        {
            return ManagedObjectContext.deleteRows(ElvavoTable.ElvavoUser, null, null);
        }

        /**
         * The jid is matched exactly, with no normalization. Being static synchronized, the method
         * locks the nested ElvavoUser class object, so it serialises only with other synchronized
         * methods of this nested class.
         */
        public static synchronized DBElvavoUser findElvavoUser(String jid, ManagedObjectContext context){
            List<DBElvavoUser> list = context.query(ElvavoTable.ElvavoUser, "jid=?", new String[]{jid});
            if (list.isEmpty()){
                return null;
            }else{
                return list.get(0);
            }
        }

        /**
         * Returns the input jids that have no row in the ElvavoUserView. With three jids the
         * clause is "jid=? OR jid=? OR jid=?" and the three jids are bound in order, one per
         * placeholder.
         */
        public static List<String> filterUnknownJids(ArrayList<String> jids){
            ManagedObjectContext context = new ManagedObjectContext();
            StringBuilder whereClause = new StringBuilder();
            // Writes one "jid=? OR " per jid except the last; the final "jid=?" is appended after
            // the loop, so the placeholder count equals jids.size().
            for (int i = 0; i < jids.size() - 1; i++){
                whereClause.append("jid").append("=? OR ");
            }

            whereClause.append("jid").append("=?");

            List<DBElvavoUserView> result = context.query(ElvavoTable.ElvavoUserView,
                    whereClause.toString(), jids.toArray(new String[jids.size()]));

            // Works on a copy, so the caller's list is untouched. List.remove(Object) removes only
            // the first occurrence, so a known jid that appears twice in the input still appears
            // once in the result.
            List<String> unknownJids = new ArrayList<>(jids);
            for (DBElvavoUserView user : result){
                unknownJids.remove(user.getJid());
            }
            return unknownJids;
        }

        /**
         * Reads the ElvavoUser table directly through CursorFactory rather than a context,
         * matching the jid exactly, and builds the object from the first row only.
         */
        public static DBElvavoUser findElvavoUserFromTable(String jid){
            Cursor cursor = CursorFactory.queryWithSelection(ElvavoTable.ElvavoUser, "jid=?", new String[]{jid});
            DBElvavoUser existingUser = null;
            if (cursor != null && !cursor.isClosed()){
                if (cursor.moveToFirst()){
                    existingUser = newElvavoUser();
                    existingUser.loadFromCursor(cursor);
                }
                cursor.close();
            }

            return existingUser;
        }
    }

    public static class SocialContact
    {
        /**
         * A null where clause makes deleteRows remove every SocialContact row; the return value is
         * the number removed.
         */
        public static int countSocialContacts()
        {
            return ManagedObjectContext.deleteRows(ElvavoTable.SocialContact, null, null);
        }

        /**
         * Matches the social id and the network type stored under its enum name(). A null
         * socialType throws NullPointerException before the query runs.
         */
        static synchronized DBSocialContact findSocialContact(String socialId, SocialNetworkType socialType, ManagedObjectContext context)
        {
            List<DBSocialContact> list = context.query(ElvavoTable.SocialContact, "socialId=? AND socialType=?",
                    new String[]{socialId, socialType.name()});

            if (!list.isEmpty()){
                return list.get(0);
            }
            return (null);
        }

        public static synchronized DBSocialContact getSocialContact(String socialId, SocialNetworkType socialType)
        {
            // A new context is used, so the object returned is not part of any context the caller
            // already holds.
            ManagedObjectContext context = new ManagedObjectContext();
            return findSocialContact(socialId, socialType, context);
        }

        public static synchronized DBSocialContact getSocialContactWithJid(String jid, SocialNetworkType socialType)
        {
            // The same lookup keyed by jid instead of social id; the first match is returned, or
            // null.
            List<DBSocialContact> list = new ManagedObjectContext().query(ElvavoTable.SocialContact, "jid=? AND socialType=?",
                    new String[]{jid, socialType.name()});
            return list.isEmpty() ? null : list.get(0);
        }
    }

    public static class SocialAlert{
        /**
         * A null where clause removes every SocialAlert row; the number of removed rows is
         * returned.
         */
        public static int clearAll(){
            return ManagedObjectContext.deleteRows(ElvavoTable.SocialAlert, null, null);
        }

        /**
         * Stores each attribute as one parameter row, the rows SocialAlertManager reads back.
         */
        public static boolean updateTransaction(Map<String, String> attributes){
            // All rows are created in one context and committed together by a single save(), whose
            // result is returned. An empty map creates nothing before that save.
            ManagedObjectContext context = new ManagedObjectContext();
            for (Map.Entry<String, String> attribute : attributes.entrySet()){
                // One new row per entry; rows already stored are not looked up or replaced here.
                DBSocialAlert alert = context.create(ElvavoTable.SocialAlert);
                alert.setParamName(attribute.getKey());
                alert.setParamValue(attribute.getValue());
            }
            return context.save();
        }
    }

    public static class NativeContact{
        /**
         * Table shared by every method of this nested class.
         */
        private final static ElvavoTable TABLE = ElvavoTable.NativeContact;

        public static DBNativeContact getNativeContact(long contactId){
            // Lookup only: autoCreate is false, so an unknown contact id gives null.
            return findNativeContact(contactId, false, new ManagedObjectContext());
        }

        /**
         * The first contact whose stored phone number set holds the number.
         */
        public static DBNativeContact getByPhoneNumber(String phoneNumber){
            // A substring match on the stored set: "1234" also matches a set that holds "5551234",
            // and any % or _ inside the number acts as a LIKE wildcard. The first matching row
            // wins.
            List<DBNativeContact> result = new ManagedObjectContext().query(TABLE, "phoneNumberSet LIKE ?",
                    new String[]{"%" + phoneNumber + "%"});
            return result.isEmpty() ? null : result.get(0);
        }

        /**
         * Loads matches through the caller's context. With autoCreate, a missing contact is
         * created keyed by its id and left unsaved, so the caller's save() decides whether it is
         * written.
         */
        public static DBNativeContact findNativeContact(long contactId, boolean autoCreate, ManagedObjectContext context){
            // The contact id is bound as its decimal string, for example 42 becomes "42".
            Cursor cursor = CursorFactory.queryTable(TABLE, null,
                    "contactId=?", new String[]{String.valueOf(contactId)}, null, null, null, null);
            List<DBNativeContact> result = context.loadObjects(cursor, TABLE);

            if (result.isEmpty()){
                if (autoCreate){
                    DBNativeContact nativeContact = context.create(TABLE, contactId);
                    nativeContact.setContactId(contactId);
                    return nativeContact;
                }else{
                    return null;
                }
            }else{
                return result.get(0);
            }
        }

    }

    public static class ChatRoom{
        /**
         * Deletes rows matching both the room id and the type stored as the enum's ordinal, so the
         * stored numbers depend on the declaration order of ElvavoChatType.
         */
        public static int deleteChatRoom(String roomId, ElvavoChatType type){

            int rowsDeleted = ManagedObjectContext.deleteRows(ElvavoTable.ChatRoom,
                    new StringBuilder()
                            .append("roomId").append("=? AND ")
                            .append("type").append("=?").toString(),
                    new String[]{roomId, String.valueOf(type.ordinal())});


            // Listeners hear about a deletion only when at least one row was actually removed.
            if (rowsDeleted > 0){
                DBChatRoomListener.getInstance().notifyListeners(roomId, type);
            }

            return rowsDeleted;
        }

        /**
         * Matches the room id only, whatever its type. With autoCreate, a missing room is created
         * in the caller's context with just its room id set; the caller must save it.
         */
        public static DBChatRoom findChatRoom(String roomId, boolean autoCreate, ManagedObjectContext context){
            List<DBChatRoom> result = context.query(ElvavoTable.ChatRoom,
                    "roomId=?",
                    new String[]{roomId});

            DBChatRoom chatRoom = null;
            if (result.isEmpty()){
                if (autoCreate){
                    chatRoom = context.create(ElvavoTable.ChatRoom);
                    chatRoom.setRoomId(roomId);
                }
            }else{
                chatRoom = result.get(0);
            }

            return chatRoom;
        }

        /**
         * Group rooms whose properties are not yet synced, meaning propertiesSynced equals 0.
         * Because a SQL comparison with NULL is never true, readonly != "1" also leaves out rows
         * whose readonly column is NULL.
         */
        public static List<DBChatRoom> listGroupChatRooms(ManagedObjectContext context){
            // Filter read-only room
            return context.query(ElvavoTable.ChatRoom,
                    new StringBuilder()
                            .append("type").append("=? AND ")
                            .append("readonly").append("!=? AND ")
                            .append("propertiesSynced").append("=?")
                            .toString(),
                    new String[]{String.valueOf(ElvavoChatType.GROUP.ordinal()),
                            "1", String.valueOf(0)});
        }
    }

    public static class ChatParticipant{


        /**
         * Deletes every participant row of the room and returns how many were removed.
         */
        public static int countParticipants(String roomId)
        {
            return ManagedObjectContext.deleteRows(ElvavoTable.ChatParticipant, "roomId=?", new String[]{roomId});
        }

        /**
         * Matches jid and room id exactly. A participant created here has only those two fields
         * set and is saved only when the caller's context is.
         */
        public static DBChatParticipant findChatParticipant(String jid, String roomId, boolean autoCreate, ManagedObjectContext objectContext)
        {
            List<DBChatParticipant> list = objectContext.query(ElvavoTable.ChatParticipant,
                    new StringBuilder()
                            .append("jid").append("=? AND ")
                            .append("roomId").append("=?").toString(),
                    new String[]{jid, roomId});

            if (list.isEmpty())
            {
                if (autoCreate)
                {
                    DBChatParticipant chatParticipant = objectContext.create(ElvavoTable.ChatParticipant);
                    chatParticipant.setJid(jid);
                    chatParticipant.setRoomId(roomId);
                    return chatParticipant;
                }
            }
            else
            {
                return list.get(0);
            }

            // Reached only when no row matched and autoCreate was false.
            return null;
        }

        /**
         * The participant of the jid in its one-to-one room of the given type. With autoCreate an
         * unknown one is made (not saved) as an active member of that room.
         */
        public static DBChatParticipant getParticipantWithJid(String jid, com.elvavo.chat.ElvavoChatType memberType, boolean autoCreate)
        {
            ManagedObjectContext context = new ManagedObjectContext();
            // The one-to-one room id is derived from the jid and the room type, so each jid has
            // one such room per type.
            ElvavoChatType chatType = memberType.toRoomType();
            String roomId = ChatConstant.toDisplayName(jid, chatType);
            // Searches first without creating, so an existing participant is returned with its
            // stored role and state untouched.
            DBChatParticipant participant = findChatParticipant(jid, roomId, false, context);
            if (participant == null && autoCreate)
            {
                // The second call repeats the query and then creates the participant; the defaults
                // below are applied only to this new, unsaved object.
                participant = findChatParticipant(jid, roomId, true, context);
                participant.setIdentityType(chatType);
                participant.setRole(ElvavoChatMemberRole.Member);
                participant.setActive(true);
            }
            return participant;
        }

        /**
         * All participants of the room. An empty result is Collections.emptyList(), which is
         * immutable, so adding to it throws UnsupportedOperationException.
         */
        public static List<DBChatParticipant> listParticipantsInRoom(String roomId, ManagedObjectContext managedObjectContext){
            List<DBChatParticipant> result = managedObjectContext.query(ElvavoTable.ChatParticipant,
                    "roomId=?",
                    new String[]{roomId});

            if (result.isEmpty()){
                return Collections.emptyList();
            }else{
                return result;
            }
        }

        /**
         * Only the room id is bound; the excluded jids are written into the clause as escaped
         * literals. For ["a", "b'c"] the clause becomes "roomId=? AND jid NOT IN ('a','b''c')". A
         * null jid turns into the literal 'null'.
         */
        public static List<DBChatParticipant> listParticipantsExcept(String roomId, List<String> excludedJids, ManagedObjectContext managedObjectContext){
            //Build up the where clause
            StringBuilder whereClause = new StringBuilder()
                    .append("roomId").append("=? AND ")
                    .append("jid").append(" NOT IN (");

            for (String jid : excludedJids){
                whereClause.append(DatabaseUtils.sqlEscapeString(String.valueOf(jid))).append(',');
            }
            // The trailing comma is dropped only when something was appended. With no excluded
            // jids the list stays "()"; SQLite accepts an empty list, so every participant of the
            // room matches.
            if (!excludedJids.isEmpty()){
                whereClause.deleteCharAt(whereClause.length() - 1);
            }
            whereClause.append(')');

            List<DBChatParticipant> result = managedObjectContext.query(ElvavoTable.ChatParticipant,
                    whereClause.toString(), new String[]{roomId});

            if (result.isEmpty()){
                return Collections.emptyList();
            }else{
                return result;
            }
        }

        /**
         * Participants of the room whose role code differs from the Creator code and whose status
         * is "1".
         */
        public static List<DBChatParticipant> listActiveParticipants(String roomId, ManagedObjectContext managedObjectContext){
            StringBuilder selection = new StringBuilder(500);
            selection.append("");
            selection.append("roomId").append("=?");
            selection.append(" AND ")
                    .append("role").append("<>?");
            selection.append(" AND ")
                    .append("status" + "=?");

            List<DBChatParticipant> result = managedObjectContext.query(ElvavoTable.ChatParticipant, selection.toString(),
                    new String[]{roomId, String.valueOf(ElvavoChatMemberRole.Creator.getCode()),
                            "1"});

            return result;
        }

        /**
         * Matches the role by its enum ordinal. The required status depends on the role: "0" for
         * Creator, "1" for every other role.
         */
        public static List<DBChatParticipant> listParticipantsByRole(String roomId, ElvavoChatMemberRole role, ManagedObjectContext managedObjectContext){
            StringBuilder whereClause = new StringBuilder("")
                    .append("roomId")
                    .append("=? AND ")
                    .append("role")
                    .append("=?")
                    .append(" AND ")
                    .append("status")
                    .append("=?");


            String[] args = null;
            switch (role){
                case Creator:
                    args = new String[]{roomId, String.valueOf(role.ordinal()),
                            "0"};
                    break;
                default:
                    args = new String[]{roomId, String.valueOf(role.ordinal()),
                            "1"};
                    break;
            }
            return managedObjectContext.query(ElvavoTable.ChatParticipant, whereClause.toString(), args);
        }
    }

    public static class ChatMessageView{
        /**
         * The statement is built as raw SQL, so the limit is concatenated into it. fromTail
         * returns the newest rows first; otherwise the oldest come first. Rows with equal dates
         * are ordered by _id. For example, limit 20 with fromTail gives the 20 latest messages,
         * newest first. SQLite treats a negative LIMIT as no limit.
         */
        public static List<DBChatMessageView> listChatMessages(String roomId, int limit, boolean fromTail, MessageContentType[] messageContentTypes){
            String whereClause = buildWhereClause(roomId, messageContentTypes);

            String sql = null;
            if (fromTail){
                sql = "SELECT * FROM " + DBChatMessageView.table.name() + whereClause + " ORDER BY date DESC, _id DESC LIMIT " + limit;
            }else{
                sql = "SELECT * FROM " + DBChatMessageView.table.name() + whereClause + " ORDER BY date, _id LIMIT " + limit;
            }

            Cursor cursor = CursorFactory.rawQuery(sql, null);
            return readMessageViews(cursor);
        }

        private static String buildWhereClause(String roomId, MessageContentType[] messageContentTypes){
            // The room id is escaped into the text because rawQuery gets no bind arguments. For
            // room "r1" and types [text] the result is " WHERE roomId='r1' AND (removed IS NULL OR
            // removed=0) AND type IN ('text')".
            StringBuilder whereClause = new StringBuilder();
            if (roomId != null){
                whereClause.append("roomId").append("=").append(DatabaseUtils.sqlEscapeString(roomId)).append(" AND (")
                        .append("removed").append(" IS NULL OR ")
                        .append("removed").append("=0)");
            }

            // AND is inserted only when the room filter came first, so a type-only filter starts
            // directly with "type IN".
            if (messageContentTypes != null && messageContentTypes.length > 0){
                if (roomId != null){
                    whereClause.append(" AND ");
                }

                whereClause.append("type").append(" IN (");
                for (MessageContentType type : messageContentTypes){
                    // Each type is written in single quotes using its toString() text, without
                    // escaping.
                    whereClause.append('\'').append(type).append('\'').append(',');
                }

                // Safe because the length check above guarantees at least one type, so a trailing
                // comma is always present here.
                whereClause.deleteCharAt(whereClause.length() - 1);
                whereClause.append(')');
            }

            // No filter at all: an empty clause keeps the statement valid
            return whereClause.length() > 0 ? whereClause.insert(0, " WHERE ").toString() : "";
        }

        /**
         * The do/while runs only after moveToFirst succeeds, so every row is read exactly once. A
         * null or closed cursor gives an empty list, and an open cursor is closed here.
         */
        private static List<DBChatMessageView> readMessageViews(Cursor cursor){
            List<DBChatMessageView> views = new ArrayList<DBChatMessageView>();
            if (cursor != null && !cursor.isClosed()){
                if (cursor.moveToFirst()){
                    DBChatMessageView messageView;
                    do{
                        messageView = DBChatMessageView.fromCursor(cursor);
                        views.add(messageView);
                    }while(cursor.moveToNext());
                }
                cursor.close();
            }

            return views;
        }

    }

    public static class ContactMessage{
        /**
         * Table shared by the methods of this nested class.
         */
        private final static ElvavoTable TABLE = ElvavoTable.ContactMessage;

        /**
         * Only messages of the contact content type have a contact row; any other type returns
         * null, even with autoCreate set.
         */
        public static synchronized DBContactMessage findContactMessage(DBChatMessage chatMessage, boolean autoCreate, ManagedObjectContext context){
            if (chatMessage.getContentType() != MessageContentType.contact) return null;

            String messageId = chatMessage.getMessageId();
            String roomId = chatMessage.getRoomId();

            return findContactMessageById(messageId, roomId, autoCreate, context);
        }

        /*pkg*/ static synchronized DBContactMessage findContactMessageById(String messageId,
                                                                            String roomId,
                                                                            boolean autoCreate,
                                                                            ManagedObjectContext context){
            // Searches by message id only; the room id is used only to fill in a newly created
            // row.
            List<DBContactMessage> result = context.query(TABLE, "messageId=?",
                    new String[]{messageId});

            DBContactMessage contactMessage = null;
            if (result.isEmpty()){
                if (autoCreate){
                    // The new row is keyed by its message id and stays unsaved until the caller's
                    // context is saved.
                    contactMessage = context.create(TABLE, messageId);
                    contactMessage.setMessageId(messageId);
                    contactMessage.setRoomId(roomId);
                }
            }else{
                contactMessage = result.get(0);
            }

            return contactMessage;

        }

    }

    public static class SmsMessage{
        private final static ElvavoTable TABLE = ElvavoTable.SmsMessage;

        /**
         * Only sms messages have an sms row; any other content type returns null, even with
         * autoCreate.
         */
        public static synchronized DBSmsMessage findSmsMessage(DBChatMessage chatMessage, boolean autoCreate, ManagedObjectContext context){
            if (chatMessage.getContentType() != MessageContentType.sms) return null;

            String messageId = chatMessage.getMessageId();
            String roomId = chatMessage.getRoomId();

            return findSmsMessageById(messageId, roomId, autoCreate, context);
        }

        /*pkg*/ static synchronized DBSmsMessage findSmsMessageById(String messageId,
                                                         String roomId,
                                                         boolean autoCreate,
                                                         ManagedObjectContext context){
            // Searches by message id only; the room id is used only when a row has to be created.
            List<DBSmsMessage> result = context.query(TABLE, "messageId=?",
                    new String[]{messageId});

            DBSmsMessage smsMessage = null;
            if (result.isEmpty()){
                if (autoCreate){
                    // The new row is keyed by message id and is saved only with the caller's
                    // context.
                    smsMessage = context.create(TABLE, messageId);
                    smsMessage.setMessageId(messageId);
                    smsMessage.setRoomId(roomId);
                }
            }else{
                smsMessage = result.get(0);
            }

            return smsMessage;

        }

    }

    public static class MediaItem{
        /**
         * A null message id or context returns null without running a query. The first match is
         * returned.
         */
        public static synchronized DBMediaItem findMediaItemById(String messageId, ManagedObjectContext context){
            if (messageId == null || context == null) return null;

            List<DBMediaItem> mediaItems = context.query(ElvavoTable.MediaItem,
                    "messageId=?", new String[]{messageId});
            DBMediaItem mediaItem = null;
            if (!mediaItems.isEmpty()) {
                mediaItem = mediaItems.get(0);
            }

            return mediaItem;
        }

        public static synchronized DBMediaItem findMediaItem(DBChatMessage chatMessage, boolean autoCreate, ManagedObjectContext context){
            // The non-media message does not need media data
            if (!chatMessage.getContentType().isMediaContent()){
                Log.warn(LOG_TAG, "Try to get media data from non-media message.");
                return null;
            }

            String messageId = chatMessage.getMessageId();
            DBMediaItem mediaItem = findMediaItemById(messageId, context);

            // A missing item is created only on request, with the message id, room id and content
            // type copied from the chat message; the caller's context must be saved to store it.
            if (mediaItem == null && autoCreate){
                mediaItem = context.create(ElvavoTable.MediaItem);
                mediaItem.setMessageId(messageId);
                mediaItem.setRoomId(chatMessage.getRoomId());
                mediaItem.setType(chatMessage.getContentType());
            }

            return mediaItem;
        }

    }

    public static class ChatMessage{
        /**
         * Wraps a single id in an array, so the return value follows the same rules as
         * deleteChatMessages.
         */
        public static int deleteChatMessage(String messageId){
            return deleteChatMessages(new String[]{messageId});
        }

        /**
         * Per message, chooses a hard or a soft delete. A message read by the recipient, INVALID,
         * OUTGOING_DELIVERY_FAILED or OUTGOING_PROCESSING loses its row. Any other message keeps
         * its row but is marked removed, and its sms and media rows are dropped. The returned
         * total adds up the rows affected by either path.
         */
        public static int deleteChatMessages(String[] messageIds){
           int rowsDeleted = 0;

           ManagedObjectContext managedObjectContext = new ManagedObjectContext();
           DBChatMessage dbChatMessage;
           Set<String> roomIds = new HashSet<String>();
            for (String messageId : messageIds){
                // Every lookup shares one context. An unknown id is logged and skipped, so it adds
                // nothing to the total.
                dbChatMessage = findChatMessage(messageId, false, managedObjectContext);
                if (dbChatMessage == null){
                    Log.debug(LOG_TAG, "Cannot find message with id " + messageId);
                    continue;
                }

                // Room ids go into a set, so each affected room is refreshed once, after all
                // deletes, however many of its messages were removed.
                roomIds.add(dbChatMessage.getRoomId());
                if (dbChatMessage.isRecipientRead()
                        || dbChatMessage.getStatus() == MessageStatus.INVALID
                        || dbChatMessage.getStatus() == MessageStatus.OUTGOING_DELIVERY_FAILED
                        || dbChatMessage.getStatus() == MessageStatus.OUTGOING_PROCESSING){
                    // countMessagesById removes every ChatMessage row with this id and returns how
                    // many it removed.
                    rowsDeleted+= countMessagesById(messageId);
                }else{
                    // Rows that stay are later left out of the latest-message and unread queries,
                    // because both filter on removed being 0 or NULL.
                    rowsDeleted+= softDeleteMessage(messageId);

                }

            }

           // Update room content
           for (String roomId : roomIds){
               // With setRead false, the room's last-update date and unread count are recomputed
               // from the messages that remain.
               refreshRoomSummary(roomId, false);
           }

            return rowsDeleted;
        }

        /**
         * Removes every message of the room. Only when something was removed is the room reset:
         * read markers cleared and unread count set to 0.
         */
        public static int deleteRoomMessages(String roomId){
            int rowsDeleted = ManagedObjectContext.deleteRows(ElvavoTable.ChatMessage, "roomId=?", new String[]{roomId});

            if (rowsDeleted > 0){
                refreshRoomSummary(roomId, true);
            }
            return rowsDeleted;
        }

        /**
         * Removes, rather than counts, every ChatMessage row with the id; the return value is the
         * number of rows removed.
         */
        private static int countMessagesById(String messageId){
            return ManagedObjectContext.deleteRows(ElvavoTable.ChatMessage, "messageId=?", new String[]{messageId});
        }

        private static int softDeleteMessage(String messageId){
            // Delete media and sms based on messageId
            ManagedObjectContext.deleteRows(ElvavoTable.SmsMessage,
                    "messageId=?", new String[]{messageId});
            ManagedObjectContext.deleteRows(ElvavoTable.MediaItem,
                    "messageId=?", new String[]{messageId});

            // Keep the chat message row, only mark it as removed
            ContentValues values = new ContentValues();
            values.put("removed", 1);
            // The return value is the number of chat message rows marked, not counting the sms and
            // media rows deleted above.
            return ManagedObjectContext.updateRows(ElvavoTable.ChatMessage, values, "messageId=?", new String[]{messageId});

        }

        /**
         * An unknown room is left alone. With setRead, the read markers are cleared and the unread
         * count becomes 0, while the last-update date is kept. Otherwise the last-update date
         * becomes the newest remaining message's date, or the room's creation date when none
         * remains, and unread messages are counted again. The changes are committed with this
         * method's own context.
         */
        private static void refreshRoomSummary(String roomId, boolean setRead){

            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            DBChatRoom chatRoom = ChatRoom.findChatRoom(roomId, false, managedObjectContext);
            if (chatRoom == null) return;
            int unreadCount = 0;

            if (setRead){
                chatRoom.setLastReadMsgIdServer((String) null);
                chatRoom.setLastReadMsgIdLocal((String) null);
            }else{
                // Update last message
                Date lastDate;
                DBChatMessage dbChatMessage = findLatestMessage(roomId);
                if (dbChatMessage != null){
                    // The message date is read as epoch milliseconds for java.util.Date.
                    lastDate = new Date(dbChatMessage.getDate());
                }else{
                    lastDate= chatRoom.getCreationDate();
                }
                // Update unread count
                unreadCount = countUnreadMessages(roomId);
                chatRoom.setLastUpdate(lastDate);
            }

            // Set unread count
            chatRoom.setUnreadCount(unreadCount);
            managedObjectContext.save();
        }

        // Get the latest message regardless it is incoming/outgoing
        private static DBChatMessage findLatestMessage(String roomId){
           DBChatMessage dbChatMessage = null;
           // Excludes groupchat_property messages and soft-removed ones, then takes the single row
           // with the latest date. Between rows with equal dates SQLite picks any one.
           Cursor cursor = CursorFactory.queryTable(ElvavoTable.ChatMessage, null,
                   "roomId=? AND type!=? AND (removed=? OR removed IS NULL)",
                   new String[]{roomId, MessageContentType.groupchat_property.name(), "0"},
                   null, null, "date DESC", "1");
           if (cursor != null && !cursor.isClosed()){
               if (cursor.moveToFirst()){
                   List<DBChatMessage> result = ManagedObject.fromCursor(ElvavoTable.ChatMessage, cursor);
                   if (!result.isEmpty()){
                       dbChatMessage = result.get(0);
                   }
               }
               cursor.close();
           }
            return dbChatMessage;
        }

        /**
         * Counts INCOMING_UNREAD messages of the room that are not soft-removed; 0 when the query
         * yields no cursor.
         */
        private static int countUnreadMessages(String roomId){
            int count = 0;

            StringBuilder rawSql = new StringBuilder()
                    .append("SELECT COUNT(*) FROM ").append(DBChatMessage.table.name()).append(" WHERE ")
                    .append("roomId").append('=').append('?')
                    .append(" AND ")
                    .append("(").append("removed").append(" IS NULL OR ")
                    .append("removed").append("=?").append(")")
                    .append(" AND ")
                    .append("status").append('=').append('?');
            Cursor cursor = CursorFactory.rawQuery(rawSql.toString(), new String[]{roomId, "0", MessageStatus.INCOMING_UNREAD.name()});

            if (cursor != null && !cursor.isClosed()){
                if (cursor.moveToFirst()){
                    count = cursor.getInt(0);
                }
                cursor.close();
            }

            return count;
        }

        /**
         * Returns 0 for an unknown room without touching any message. Otherwise every
         * INCOMING_UNREAD message of the room becomes INCOMING_READ in one update. When at least
         * one changed, the room's local read marker and an unread count of 0 are saved. The return
         * value is the number of messages changed.
         */
        public static int markRoomRead(String roomId){
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            DBChatRoom chatRoom = ChatRoom.findChatRoom(roomId, false, managedObjectContext);

            if (chatRoom == null) return 0;
            chatRoom.getType();

            String whereClause = "roomId=? AND status=?";
            String[] args = new String[]{roomId, MessageStatus.INCOMING_UNREAD.name()};

            // Change status
            ContentValues values = new ContentValues();
            values.put("status", MessageStatus.INCOMING_READ.name());

            int updateCount = ManagedObjectContext.updateRows(DBChatMessage.table, values, whereClause, args);
            // Clean up unread count
            if (updateCount > 0){
                // Runs after the bulk update, so the messages just marked INCOMING_READ are
                // candidates for the newest read message.
                updateRoomLastMessage(chatRoom);

                Log.debug(LOG_TAG, "Set room " + roomId + " unread count to 0");
                chatRoom.setUnreadCount(0);
                managedObjectContext.save();
            }
            return updateCount;
        }

        /**
         * Builds one placeholder per id, for example "messageId IN(?,?,?)" for three ids. Each
         * matching message is loaded into the context, given the new status and saved. The return
         * value counts the messages matched, whatever save() reports.
         */
        public static int updateMessageStatus(String[] messageIds, MessageStatus messageStatus, ManagedObjectContext managedObjectContext)
        {
            // One placeholder per message ID
            StringBuilder whereClause = new StringBuilder("messageId IN(");
            for (int i = 0; i < messageIds.length; i++)
            {
                if (i > 0)
                {
                    whereClause.append(',');
                }
                whereClause.append('?');
            }
            whereClause.append(')');

            List<DBChatMessage> chatMessageList = managedObjectContext.query(DBChatMessage.table, whereClause.toString(), messageIds);
            for(DBChatMessage chatMessage : chatMessageList)
            {
                chatMessage.setStatus(messageStatus);
            }

            managedObjectContext.save();
            return chatMessageList.size();
        }

        /**
         * Marks INCOMING_UNREAD messages of the room dated at or before the given message. For a
         * message dated 1000, unread messages at 900 and 1000 become read while one at 1100 stays
         * unread. The server read marker moves to this message only when the current marker is
         * unset, unknown, or not later than it. The unread count is reduced by the number of rows
         * updated, not recounted: a stored count of 5 with 2 updates becomes 3.
         */
        public static int markMessagesReadUpTo(DBChatMessage chatMessage, String roomId)
        {
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            DBChatRoom chatRoom = ChatRoom.findChatRoom(roomId, false, managedObjectContext);

            if (chatRoom == null) return 0;
            chatRoom.getType();

            //Mark all messages with time not later than current message
            long messageTime = chatMessage.getDate();
            String whereClause = "date<=? AND roomId=? AND status=?";
            String[] args = new String[]{String.valueOf(messageTime), roomId, MessageStatus.INCOMING_UNREAD.name()};

            // Change status
            ContentValues values = new ContentValues();
            values.put("status", MessageStatus.INCOMING_READ.name());

            int updateCount = ManagedObjectContext.updateRows(DBChatMessage.table, values, whereClause, args);

            if (updateCount > 0){
                updateRoomLastMessage(chatRoom);
                String messageIdNewest = chatRoom.getLastReadMsgIdServer();
                // With no marker yet, this message becomes the marker and is saved at once; the
                // unread count is saved by the second save() below.
                if(messageIdNewest == null){
                    chatRoom.setLastReadMsgIdServer(chatMessage.getMessageId());
                    managedObjectContext.save();
                } else {
                    DBChatMessage crtMesNewest = ManagedObjectFactory.ChatMessage.findChatMessage(messageIdNewest, false, managedObjectContext);
                    // A marker whose message no longer exists, or one that is not later than this
                    // message, is replaced; a later marker is kept.
                    if (null == crtMesNewest || crtMesNewest.getDate() <= messageTime){
                        chatRoom.setLastReadMsgIdServer(chatMessage.getMessageId());
                    }
                }
                int unreadCount = chatRoom.getUnreadCount() - updateCount;
                Log.debug(LOG_TAG, "Set room " + roomId + " unread count to " + unreadCount);
                chatRoom.setUnreadCount(unreadCount);
                managedObjectContext.save();
            }
            return updateCount;
        }

        /**
         * Sets the room's local read marker to the newest INCOMING_READ message that is not a
         * control message, ordered by date and then _id. Only the passed room object is changed,
         * and that object belongs to the caller's context, so the caller's save() stores it. When
         * no read message exists, the marker is left as it was.
         */
        private static void updateRoomLastMessage(DBChatRoom chatRoom){
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();

            String whereClause = "roomId=? AND status=? AND " +
                    "type NOT IN " + MessageContentType.getControlMessageSelectionString();
            String[] args = new String[]{chatRoom.getRoomId(), MessageStatus.INCOMING_READ.name()};

            List<DBChatMessage> dbChatMessagesList = managedObjectContext.query(ElvavoTable.ChatMessage, whereClause, args, "date DESC, _id DESC", "1");

            if (dbChatMessagesList.isEmpty())
            {
                return;
            }

            DBChatMessage dbChatMessage = dbChatMessagesList.get(0);
            chatRoom.setLastReadMsgIdLocal(dbChatMessage.getMessageId());
        }

        /**
         * Matches the message id exactly; with autoCreate, a missing message is created with only
         * its id set and is stored by the caller's save().
         */
        public static DBChatMessage findChatMessage(String messageId,
                                                    boolean autoCreate,
                                                    ManagedObjectContext managedObjectContext){
            List<DBChatMessage> result = managedObjectContext.query(ElvavoTable.ChatMessage,
                    "messageId=?",
                    new String[]{messageId});

            DBChatMessage chatMessage = null;
            if (result.isEmpty()){
                if (autoCreate){
                    chatMessage = managedObjectContext.create(ElvavoTable.ChatMessage);
                    chatMessage.setMessageId(messageId);
                }
            }else{
                chatMessage = result.get(0);
            }

            return chatMessage;
        }

        /**
         * Counts distinct rooms that hold at least one INCOMING_UNREAD message; the count arrives
         * as the only column of the first row.
         */
        public static int countUnreadRooms(){
            int result = 0;

            Cursor cursor = CursorFactory.queryTable(ElvavoTable.ChatMessage,
                    new String[]{"COUNT ( DISTINCT roomId)"},
                    "status=?",
                    new String[]{MessageStatus.INCOMING_UNREAD.name()}, null, null, null, null);

            if (cursor != null && !cursor.isClosed()){
                if (cursor.moveToFirst()){
                    result = cursor.getInt(0);
                }
            }

            if (cursor != null) cursor.close();

            return result;
        }

        /**
         * Projection for the unread statistic: only these five columns are selected, so the
         * messages built from those rows are read from these columns alone.
         */
        static String[] COLUMNS = new String[]{"senderID", "roomId",
                "type", "content", "date"};

        /**
         * count is the number of unread messages in rooms that are not excluded. roomCount counts
         * distinct rooms among the retrieved messages only, not among all unread messages.
         * messages is null when nothing was requested.
         */
        public static class UnreadMessageStatistic{
            public int count;
            public final int roomCount;
            public final List<DBChatMessage> messages;

            public UnreadMessageStatistic(int count, int roomCount, List<DBChatMessage> messages){
                this.count = count;
                this.roomCount = roomCount;
                this.messages = messages;
            }

        }

        /**
         * Returns null when no unread message matches. Excluded room ids are escaped into the
         * clause as literals; an empty or null list is written as "()". Messages are sorted newest
         * first, and up to retrieveLimit of them are loaded. With retrieveLimit 0 or less, the
         * message list is null and roomCount is 0 even though count may be positive.
         */
        public static UnreadMessageStatistic getUnreadStatistic(int retrieveLimit, List<String> excludedRooms){
            StringBuilder excludeRoomJidsBuilder = new StringBuilder();
            if (excludedRooms == null || excludedRooms.size() == 0){
                excludeRoomJidsBuilder.append("()");
            }else{
                excludeRoomJidsBuilder.append('(');
                for (String room : excludedRooms){
                    // A length above 1 means an id already follows the "(", so a comma is needed
                    // before the next one.
                    if (excludeRoomJidsBuilder.length() > 1){
                        excludeRoomJidsBuilder.append(',');
                    }

                    excludeRoomJidsBuilder.append(DatabaseUtils.sqlEscapeString(String.valueOf(room)));
                }
                excludeRoomJidsBuilder.append(')');
            }

            String selection = "status=? AND roomId NOT IN " + excludeRoomJidsBuilder.toString();

            Cursor cursor = CursorFactory.queryTable(ElvavoTable.ChatMessage, COLUMNS, selection,
                    new String[]{MessageStatus.INCOMING_UNREAD.name()}, null, null, "date DESC", null);

            UnreadMessageStatistic unreadMessageStatistic = null;
            if (cursor != null && !cursor.isClosed()){
                if (cursor.moveToFirst()){
                    final List<String> roomJids = new ArrayList<String>();
                    // getCount covers every matching row, independent of how many are loaded
                    // below.
                    final int messageCount = cursor.getCount();

                    List<DBChatMessage> messageList = null;
                    if (retrieveLimit > 0){
                        int limit = 0;
                        String roomJid = null;
                        messageList = new ArrayList<DBChatMessage>(retrieveLimit + 1);
                        DBChatMessage dbChatMessage;
                        do{
                            roomJid = cursor.getString(cursor.getColumnIndex("roomId"));
                            // Rows with a null room id are loaded but not counted as a room.
                            if (roomJid != null && !roomJids.contains(roomJid)){
                                roomJids.add(roomJid);
                            }

                            dbChatMessage = new DBChatMessage();
                            dbChatMessage.loadFromCursor(cursor);
                            messageList.add(dbChatMessage);
                        }while( ++limit < retrieveLimit && cursor.moveToNext());
                    }
                    unreadMessageStatistic = new UnreadMessageStatistic(messageCount, roomJids.size(), messageList);
                }

                cursor.close();
            }

            return unreadMessageStatistic;
        }

    }

    public static class UserProfile{
        //---------------------------Blocked User-----------------------------
        public static boolean isBlockedUser(String jid){
            // Blocked if at least one BlockedUser row has exactly this jid.
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            List<DBBlockedUser> blockedUserList = managedObjectContext.query(ElvavoTable.BlockedUser, "jid=?", new String[]{jid});
            return blockedUserList.size() > 0;
        }
        //--------------------------------------------------------------------

        public static synchronized DBUserProfile findUserProfile(ManagedObjectContext context,
                                                                 String jid,
                                                                 boolean autoCreate){
            // Profiles are keyed by the normalized jid, both when searching and when creating. A
            // missing profile is created only with autoCreate, keyed by that jid, and is saved
            // only with the caller's context.
            jid = ElvavoStringUtils.normalizeJid(jid);
            DBUserProfile userProfile = null;
            List<DBUserProfile> userProfiles = context.query(ElvavoTable.UserProfile,
                    "jid=?",
                    new String[]{jid});

            if (!userProfiles.isEmpty()){
                userProfile = userProfiles.get(0);
            } else if (autoCreate) {
                userProfile = context.create(ElvavoTable.UserProfile, jid);
                userProfile.setJid(jid);
            }

            return userProfile;
        }

        public static DBUserProfile getUserProfile(String jid){
            // Lookup only, in a new context; an unknown jid gives null.
            return findUserProfile(new ManagedObjectContext(), jid, false);
        }

        /**
         * Get MFS URI from the FS instance allocation stored in the database
         *
         * @return MFS URI, or null if no allocation is stored or it cannot be turned into a URI
         */
        public static URI getMfsUri()
        {
            // Get MFS URL from database
            MUMSInstanceAllocation mumsInstanceAllocation = ElvavoDatabase.System.findAllocationByPriority(MUMSInstanceAllocation.Type.FS, MUMSInstanceAllocation.Priority.MAIN);
            // The MAIN allocation is tried first and FALLBACK only when MAIN is missing.
            if (mumsInstanceAllocation == null)
            {
                mumsInstanceAllocation = ElvavoDatabase.System.findAllocationByPriority(MUMSInstanceAllocation.Type.FS, MUMSInstanceAllocation.Priority.FALLBACK);
            }
            if (mumsInstanceAllocation == null)
            {
                Log.e(LOG_TAG, "Fail to get allocated resource from database");
                return null;
            }
            try
            {
                return new URI(mumsInstanceAllocation.getProtocol(), null,
                        mumsInstanceAllocation.getHost(), Integer.parseInt(mumsInstanceAllocation.getPort()), "/", null, null);
            }
            catch (NumberFormatException | URISyntaxException e)
            {
                Log.error(LOG_TAG, "Failed to create MFS URI", e);
                return null;
            }
        }

        /**
         * Folder of one kind of profile media of a jid on the MFS, e.g.
         * "http://host:port/profile/user@carrier/cover/". Never null: without an FS allocation the
         * default file server host is used.
         */
        public static String getProfileImageUrlBase(String jid, com.elvavo.type.UserProfile.ProfileImageType type)
        {
            URI mfsUri = getMfsUri();
            // Without an allocation, FileDownload builds the root from its default host.
            String root = mfsUri != null ? mfsUri.toString() : FileDownload.buildUrl(null, "/");
            return root + "profile/" + ElvavoStringUtils.normalizeJid(jid) + "/" + type.getValue() + "/";
        }

        /**
         * The stored tag of the profile media of a jid (the user profile, else the suggested
         * profile), or null when none is stored.
         */
        public static String getProfileImageUrlTag(String jid, com.elvavo.type.UserProfile.ProfileImageType type)
        {
            ManagedObjectContext context = new ManagedObjectContext();
            DBUserProfile userProfile = findUserProfile(context, jid, false);
            if (userProfile != null)
            {
                // The thumbnail falls back to the full image and the last case falls back to the
                // video when no video thumbnail is stored.
                switch (type)
                {
                    case source: return userProfile.getImage();
                    case profile_thumbnail: return userProfile.getImageThumb() != null ? userProfile.getImageThumb() : userProfile.getImage();
                    case profile_cover: return userProfile.getCoverImage();
                    case maaiime_video: return userProfile.getVideo();
                    default: return userProfile.getVideoThumb() != null ? userProfile.getVideoThumb() : userProfile.getVideo();
                }
            }
            // findSuggestedProfile matches the jid exactly, so it is normalized here first.
            DBSuggestedProfile suggestedProfile = SuggestedProfile.findSuggestedProfile(ElvavoStringUtils.normalizeJid(jid), context);
            if (suggestedProfile != null)
            {
                switch (type)
                {
                    // A suggested profile has no separate thumbnail, so source and thumbnail both
                    // return its image.
                    case source:
                    case profile_thumbnail: return suggestedProfile.getImage();
                    case profile_cover: return suggestedProfile.getCoverImage();
                    case maaiime_video: return suggestedProfile.getVideo();
                    default: return suggestedProfile.getVideoThumb() != null ? suggestedProfile.getVideoThumb() : suggestedProfile.getVideo();
                }
            }
            return null;
        }

        /**
         * URL of the profile media with the given tag, or null for an empty tag. A tag holding a
         * path is taken relative to the MFS root, a full URL as it is.
         */
        public static String getProfileImageUrl(String jid, String tag, com.elvavo.type.UserProfile.ProfileImageType type)
        {
            if (TextUtils.isEmpty(tag))
            {
                return null;
            }
            // A tag such as "abc.jpg" becomes base folder plus "abc.jpg". A tag such as
            // "/media/x.jpg" becomes root plus "media/x.jpg", since the leading slash is dropped
            // because the MFS root ends in "/". A tag containing "://" is returned unchanged.
            if (tag.contains("://"))
            {
                return tag;
            }
            if (tag.contains("/"))
            {
                URI mfsUri = getMfsUri();
                String root = mfsUri != null ? mfsUri.toString() : FileDownload.buildUrl(null, "/");
                return root + (tag.startsWith("/") ? tag.substring(1) : tag);
            }
            return getProfileImageUrlBase(jid, type) + tag;
        }

        public static String getProfileImageUrl(String jid, com.elvavo.type.UserProfile.ProfileImageType type)
        {
            // Looks up the stored tag first; with no tag stored this returns null.
            return getProfileImageUrl(jid, getProfileImageUrlTag(jid, type), type);
        }

        /**
         * As getProfileImageUrl, but the folder URL when no media is stored, so that it always
         * names a cache entry.
         */
        public static String getProfileMediaUrlNotNull(String jid, com.elvavo.type.UserProfile.ProfileImageType type)
        {
            String url = getProfileImageUrl(jid, type);
            return url != null ? url : getProfileImageUrlBase(jid, type);
        }

        public static String getUserProfileText(String jid){
            DBUserProfile userProfile = getUserProfile(jid);
            return userProfile != null ? userProfile.getName() : null;
        }

        public static void saveUserProfileByJid(String jid, com.elvavo.type.UserProfile userProfile){
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            // The profile is applied to this context and committed by the save() below.
            saveUserProfileWithContext(jid, userProfile, managedObjectContext);
            managedObjectContext.save();
        }

        public static void saveUserProfileWithContext(String jid, com.elvavo.type.UserProfile userProfile, ManagedObjectContext context){
            // Applies the profile with no pinyin and with the status updated.
            applyUserProfile(jid, userProfile, context, null, true);
        }

        /**
         * Finds or creates the profile row, then copies the fields; nothing is saved here, so the
         * caller's context must be saved. Name, platform and app version are copied only when
         * present. Gender and every media field are overwritten even with null, and the status
         * only when updateStatus is set.
         */
        public static void applyUserProfile(String jid, com.elvavo.type.UserProfile userProfile, ManagedObjectContext context, String userProfilePinyin, boolean updateStatus){
            // Find or create.
            final DBUserProfile dbUserProfile = findUserProfile(context, jid, true);

            // Email and birthday are applied even when null
            dbUserProfile.setEmail(userProfile.getEmail());
            dbUserProfile.setBirthday(userProfile.getBirthday());

            if (userProfile.getName() != null) {
                dbUserProfile.setName(userProfile.getName(), userProfilePinyin);
            }

            if (userProfile.getPlatform() != null) {
                dbUserProfile.setAppPlatform(userProfile.getPlatform());
            }

            if (userProfile.getApplicationVersion() != null) {
                dbUserProfile.setAppVersion(userProfile.getApplicationVersion());
            }

            dbUserProfile.setGender(userProfile.getSex());
            dbUserProfile.setImage(userProfile.getImageUrl());
            dbUserProfile.setImageThumb(userProfile.getImageThumbnailUrl());
            dbUserProfile.setCoverImage(userProfile.getCoverUrl());
            dbUserProfile.setVideo(userProfile.getVideoUrl());
            dbUserProfile.setVideoThumb(userProfile.getVideoThumbUrl());

            if (updateStatus)
            {
                dbUserProfile.setStatus(userProfile.getStatus());
            }

            // The update time is set only when the object reports pending changes after the copies
            // above, so a call that changes nothing leaves the timestamp as it was.
            if (dbUserProfile.getChanges().size()>0)
            {
                dbUserProfile.setLastUpdateDate(System.currentTimeMillis());
            }

            // Update current user's profile to Application state if jid matched
            if (TextUtils.equals(jid, ElvavoDatabase.User.getCurrentUser())) {
                ElvavoDatabase.UserProfile.saveProfile(userProfile);
            }
        }

        /**
         * Returns the result of save() for a known jid, and false for an unknown one.
         */
        public static boolean updateUserProfileField(String jid, String status)
        {
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            DBUserProfile dbUserProfile = findUserProfile(managedObjectContext, jid, false);

            if (dbUserProfile != null)
            {
                dbUserProfile.setStatus(status);
                return managedObjectContext.save();
            }

            return false;
        }
    }

    public static class Setting{
        /**
         * A cached setting is registered with the caller's context, so saving that context writes
         * changes made to the shared object. Otherwise the table is queried by key; a missing key
         * is created keyed by itself with its key field set, and is stored only when the context
         * is saved.
         */
        static synchronized DBSetting findSetting(String key, ManagedObjectContext context){
            DBSetting setting = DBSetting.cache.get(key);
            if (setting != null) {
                context.register(setting);
                return setting;
            }

            List<DBSetting> result = context.query(ElvavoTable.Setting, "key=?",
                    new String[]{key});

            if (result.isEmpty()){
                setting = context.create(ElvavoTable.Setting, key);
                setting.setKey(key);
            }else{
                setting = result.get(0);
            }

            return setting;
        }

    }

    public static class BlockedUser
    {
        /**
         * Synchronized on the nested BlockedUser class. The removed row count is returned.
         */
        public static synchronized int unblockUser(String jid)
        {
            int rows = ManagedObjectContext.deleteRows(ElvavoTable.BlockedUser, "jid=?", new String[]{jid});
            // The extra commit of a jid-to-null change runs only when a row was actually removed.
            if (rows > 0)
            {
                DBBlockedUser dbBlockedUser = newBlockedUser();
                dbBlockedUser.setJid(jid);
                // Swap the value sets so the object only carries a change of jid to null, then commit it
                ContentValues values = dbBlockedUser.changes;
                dbBlockedUser.changes = dbBlockedUser.values;
                dbBlockedUser.values = values;
                dbBlockedUser.setJid((String) null);

                dbBlockedUser.takeChangesForCommit();
                dbBlockedUser.commit();
            }
            return rows;
        }

        /**
         * True when at least one BlockedUser row has exactly this jid.
         */
        public static boolean isBlocked(String jid)
        {
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            List<DBBlockedUser> blockedUserList = managedObjectContext.query(ElvavoTable.BlockedUser, "jid=?", new String[]{jid});

            return blockedUserList.size() > 0;
        }
    }

    public static class SuggestedProfile
    {
        /**
         * Removes every SuggestedProfile row with this jid and returns the number removed.
         */
        public static int countSuggestedProfiles(String ownerJid)
        {
            return ManagedObjectContext.deleteRows(ElvavoTable.SuggestedProfile, "jid=?", new String[]{ownerJid});
        }

        public static DBSuggestedProfile findSuggestedProfile(String jid, ManagedObjectContext managedObjectContext)
        {
            // The jid is matched exactly as given; getProfileImageUrlTag normalizes it before
            // calling.
            List<DBSuggestedProfile> list = managedObjectContext.query(ElvavoTable.SuggestedProfile, "jid=?", new String[]{jid});
            if (list.isEmpty())
            {
                return null;
            }

            return list.get(0);
        }
    }

    public static class UserIdentity{
        public static void saveUserIdentity(MUMSUserIdentity mumsUserIdentity, boolean isPrimary, boolean isVerified){
            // A null identity is ignored.
            if (mumsUserIdentity == null) return;

            ManagedObjectContext context = new ManagedObjectContext();

            // Each call creates a new row; no existing row for the same identifier is looked up,
            // and the row is committed by this method's own save().
            DBUserIdentity userIdentity = context.create(ElvavoTable.UserIdentity);
            userIdentity.setIdentifier(mumsUserIdentity.getIdentifier());
            userIdentity.setType(mumsUserIdentity.getIdentifierType());
            userIdentity.setCountryCode(mumsUserIdentity.getCountryCode());
            userIdentity.setPrimary(isPrimary);
            userIdentity.setVerified(isVerified);

            context.save();
        }

        public static int deleteUserIdentityById(long userIdentityId){
            // The id is bound as its decimal string; the number of rows removed is returned.
            return ManagedObjectContext.deleteRows(ElvavoTable.UserIdentity,
                    "_id=?", new String[]{String.valueOf(userIdentityId)});
        }

        public static DBUserIdentity findUserIdentity(MUMSUserIdentity mumsUserIdentity, ManagedObjectContext context){
            StringBuilder selection = new StringBuilder()
                    .append("identifier").append("=? AND ")
                    .append("type").append("=?");

            String[] selectionArgs;

            // Phone numbers also have to match the country code. An identity of type PHONE_NUMBER
            // binds identifier, type and country code; any other type binds only identifier and
            // type.
            if (TextUtils.equals(mumsUserIdentity.getIdentifierType(), IdentityType.PHONE_NUMBER.name())){
                selection.append(" AND ").append("countryCode").append("=?");
                selectionArgs = new String[]{mumsUserIdentity.getIdentifier(), mumsUserIdentity.getIdentifierType(), mumsUserIdentity.getCountryCode()};
            }else{
                selectionArgs = new String[]{mumsUserIdentity.getIdentifier(), mumsUserIdentity.getIdentifierType()};
            }

            List<DBUserIdentity> result = context.query(ElvavoTable.UserIdentity,
                    selection.toString(), selectionArgs);

            if (result.isEmpty()){
                return null;
            }else{
                return result.get(0);
            }
        }

        public static DBUserIdentity findPrimaryUserIdentity(){
            ManagedObjectContext context = new ManagedObjectContext();
            // The primary flag is stored as "1". With several primary rows, the first one the
            // query returns wins.
            List<DBUserIdentity> result = context.query(ElvavoTable.UserIdentity,
                    "isPrimary=?", new String[]{"1"});

            if (result.isEmpty()){
                return null;
            }

            return result.get(0);
        }

        public static List<DBUserIdentity> listUserIdentities(){
            // A null where clause and null arguments select every stored identity.
            return new ManagedObjectContext().query(ElvavoTable.UserIdentity, null, null);
        }
    }

    public static class Country {

        public static synchronized void loadDefaultCountries(Context context){
            // Version 1 marks the lists as loaded, so later calls return at once.
            if (ElvavoDatabase.AppConfig.countryListVersion.getIntOrDefault(0) == 1){
                Log.debug(LOG_TAG, "DefaultCountryListVersion already the latest.");
                return;
            }

            final String[] languages = {
                    "ar", "en", "es", "fr", "id", "ja", "ko", "th", "vi", "zh", "zh_cn", "pt", "fa", "sr", "hr", "bs"
            };

            ManagedObjectContext managedObjectContext = new ManagedObjectContext();

            for (int i = 0; i < languages.length; i++){
                // Languages that already have rows are skipped. listCountries reads the database
                // through its own context, so only saved rows count here.
                if (!listCountries(languages[i]).isEmpty()) continue;

                // Each language reads its own asset file, for example "countries_fr.json" for
                // "fr".
                String jsonString = ElvavoAssetUtil.readAsset(context, "countries_" + languages[i] + ".json");
                if (jsonString == null){
                    Log.e(LOG_TAG, "Cannot read JSON for country - " + languages[i]);
                    continue;
                }

                // Logs the whole JSON text of the file.
                Log.debug(LOG_TAG, jsonString);

                JSONArray jsonCountries;
                try{
                    jsonCountries = new JSONArray(jsonString);
                }catch (JSONException e){
                    Log.error(LOG_TAG, "Error on parsing JSON - " + languages[i], e);
                    continue;
                }


                // A JSONException ends only the current entry; the remaining entries of the file
                // are still read.
                for (int j = 0; j < jsonCountries.length(); j++){
                    try {
                        JSONObject jsonObject = jsonCountries.getJSONObject(j);
                        DBCountry country = (DBCountry) managedObjectContext.create(ElvavoTable.Country);
                        country.setSectionName(jsonObject.getString("sectionName"));
                        country.setName(jsonObject.getString("name"));
                        country.setCountyCode(jsonObject.getString("countyCode"));
                        country.setCallCode(jsonObject.getInt("callCode"));
                        country.setCountryOrder(jsonObject.getInt("countryOrder"));
                        country.setLanguage(languages[i]);

                    } catch (JSONException e) {
                        Log.error(LOG_TAG, "Error on insert JSON - " + jsonCountries.toString(), e);
                    }
                }
            }

            // All languages share one context and one save(). The version is set only when that
            // save succeeds, so a failed save repeats the load on the next call. A language whose
            // asset could not be read or parsed is not retried once the version is set.
            if (managedObjectContext.save()){
                ElvavoDatabase.AppConfig.countryListVersion.setInt(1);
            }

        }

        public static List<DBCountry> listCountries(String language){
            // Java's legacy language code "in" for Indonesian is mapped to "id", the code the
            // stored rows use.
            if ("in".equalsIgnoreCase(language)){
                language = "id";
            }

            ManagedObjectContext context = new ManagedObjectContext();

            // Rows are returned in countryOrder order; a null or closed cursor is logged and gives
            // an empty list.
            Cursor cursor = CursorFactory.queryTable(ElvavoTable.Country, null, "language=?",
                    new String[]{language}, null, null, "countryOrder", null);

            List<DBCountry> result;
            if (cursor != null && !cursor.isClosed()){
                result = context.loadObjects(cursor, ElvavoTable.Country);
            }else{
                Log.wtf(LOG_TAG, ElvavoTable.Country + " is null! or closed!");
                result = new ArrayList<DBCountry>();
            }

            return result;
        }

        public static String getCountryName(String lang, String countryCode){
            // The language is lowercased and the code uppercased before matching; a null argument
            // throws NullPointerException.
            Cursor cursor = CursorFactory.queryTable(ElvavoTable.Country, new String[]{"name"},
                    "language=? AND countyCode=?",
                    new String[]{lang.toLowerCase(), countryCode.toUpperCase()}, null, null, null, null);

            // Returned unchanged when no row matches.
            String name = "";

            if (cursor != null && !cursor.isClosed()){
                if (cursor.moveToFirst()){
                    name = cursor.getString(0);
                }
            }

            if (cursor != null) cursor.close();
            return name;
        }
    }

    public static class StoreTransaction{
        /**
         * Removes the transaction rows and their category rows with this id. Both deletes always
         * run, and the result is true if either removed at least one row.
         */
        public static boolean hasTransactionRecord(String transactionId){
            boolean cleared = ManagedObjectContext.deleteRows(
                    ElvavoTable.StoreTransaction,
                    "transactionId=?",
                    new String[]{transactionId}) > 0;

            cleared |=  ManagedObjectContext.deleteRows(
                    ElvavoTable.StoreTransactionCategory,
                    "transactionId=?",
                    new String[]{transactionId}) > 0;

            return cleared;
        }

        /**
         * Any exception during the lookup is logged and turned into null. With createNew, a
         * missing transaction is created keyed by its id and is saved only with the caller's
         * context.
         */
        public static DBStoreTransaction findTransaction(String transactionId, ManagedObjectContext managedObjectContext, boolean createNew){
            try{
                List<DBStoreTransaction> result = managedObjectContext.query(ElvavoTable.StoreTransaction, "transactionId=?",
                        new String[]{transactionId});

                DBStoreTransaction storeTransaction;

                if (result.isEmpty()){
                    if (createNew){
                        storeTransaction = managedObjectContext.create(ElvavoTable.StoreTransaction, transactionId);
                        storeTransaction.setTransactionId(transactionId);
                    }else{
                        storeTransaction = null;
                    }
                }else{
                    storeTransaction = result.get(0);
                }

                return storeTransaction;
            }catch (Exception e){
                Log.wtf(LOG_TAG, e);
                return null;
            }
        }

        public static DBStoreTransaction getTransaction(String transactionId, ManagedObjectContext managedObjectContext){
            // The id ends up matched against the itemId column, together with a null beneficiary
            // id and a null beneficiary type.
            return findTransactionForBeneficiary(transactionId, managedObjectContext, null);
        }

        /**
         *Returns existing transaction that is not marked as consumable.
         * @param transactionId the package ID to search.
         * @param managedObjectContext a non-null ManagedObjectContext to search.
         * @param beneficiaryId which beneficiaryId is searching for.
         * @return  return a null if no existing transaction for the package.
         */
        public static DBStoreTransaction findTransactionForBeneficiary(String transactionId, ManagedObjectContext managedObjectContext, String beneficiaryId){
            // The beneficiary type is left null, so only rows with a NULL type match.
            return findTransactionByBeneficiary(transactionId, managedObjectContext, null, beneficiaryId);
        }

        /**
         * Builds the clause piece by piece. For item "p1" with no beneficiary and no type, it
         * becomes "isConsumable=0 AND itemId=? AND beneficiarId IS NULL AND beneficiaryType IS
         * NULL" with the argument "p1". IS NULL is used because "=NULL" never matches in SQL.
         */
        public static DBStoreTransaction findTransactionByBeneficiary(String itemId, ManagedObjectContext managedObjectContext, SocialType beneficiaryType, String beneficiaryId){
            StringBuilder beneficiarySql = new StringBuilder();
            List<String> parameters = new ArrayList<String>();
            beneficiarySql.append("isConsumable").append("=0 AND ")
                    .append("itemId").append("=? AND ");
            parameters.add(itemId);

            beneficiarySql.append("beneficiarId");
            if (beneficiaryId == null){
                beneficiarySql.append(" IS NULL AND ");
            }else{
                beneficiarySql.append("=? AND ");
                parameters.add(beneficiaryId);
            }

            beneficiarySql.append("beneficiaryType");
            if (beneficiaryType == null){
                beneficiarySql.append(" IS NULL");
            }else{
                beneficiarySql.append("=?");
                parameters.add(beneficiaryType.name());
            }

            List<DBStoreTransaction> result = managedObjectContext.query(
                    ElvavoTable.StoreTransaction,
                    beneficiarySql.toString(),
                    parameters.toArray(new String[parameters.size()]));

            return result.isEmpty() ? null : result.get(0);
        }

        public static void saveTransactionCategories(String transactionId, Set<String> categories, ManagedObjectContext managedObjectContext){
            // Remove the existing categories of the transaction
            ManagedObjectContext.deleteRows(ElvavoTable.StoreTransactionCategory, "transactionId=?", new String[]{transactionId});
            // Apply the categories, skipping empty ones
            for (String category : categories){
                // Empty or null category ids are skipped; duplicates are already removed by the
                // Set.
                if (TextUtils.isEmpty(category)) continue;

                DBStoreTransactionCategory transactionCategory = newStoreTransactionCategory();
                transactionCategory.setCategoryId(category);
                transactionCategory.setTransactionId(transactionId);
                managedObjectContext.register(transactionCategory);
            }
        }

        /**
         * Each null argument drops its filter. onDemand true keeps rows with a beneficiary, false
         * keeps rows without one.
         */
        public static List<DBStoreTransaction> listTransactionsByState(DBStoreTransaction.TransactionState state, Boolean onDemand, ManagedObjectContext managedObjectContext){
            StringBuilder whereClause = new StringBuilder();
            List<String> whereParameters = new ArrayList<String>();

            if (state != null){
                whereClause.append("transactionState").append("=?");
                whereParameters.add(state.name());
            }

            if (onDemand != null){
                if (whereClause.length() > 0){
                    whereClause.append(" AND ");
                }

                whereClause.append("beneficiarId")
                        .append(" IS")
                        .append(onDemand ? " NOT" : "")
                        .append(" NULL");
            }

            List<DBStoreTransaction> result = managedObjectContext.query(ElvavoTable.StoreTransaction, whereClause.toString(),
                    whereParameters.toArray(new String[whereParameters.size()]));

            return result;
        }

        /**
         * Update transaction's basic information which can be interpreted by serverApplying.
         * @param serverApplying the serverApplying object wrapped from server response
         * @param targetState the expected transaction state, if set to null, transaction state will kept the same as original.
         * @param claimCategories indicate if the category information from serverApplying will be taken into  account.
         * @return an managed object represents the transaction applied by serverApplying
         */
        public static DBStoreTransaction saveServerApplying(ServerApplying serverApplying, DBStoreTransaction.TransactionState targetState, boolean claimCategories){
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            // Applies the server data and commits it with this method's own context; the
            // transaction is returned whatever save() reports.
            DBStoreTransaction transaction = applyServerApplying(serverApplying, targetState, managedObjectContext, claimCategories);
            managedObjectContext.save();
            return transaction;
        }

        /**
         * Try to get a transaction for the specific transactionId, creating it when claimCategories is set, then
         * apply the serverApplying to update its information.
         *
         * @param serverApplying the server object created by response from server.
         * @param targetState the expected transaction state, if set to null, transaction state will kept the same as original.
         * @param managedObjectContext the objectContext which manages the transaction
         * @param claimCategories indicates if the category information given in serverApplying will be claimed in transaction.
         * @return the transaction information merged with serverApplying data
         */
        public static DBStoreTransaction applyServerApplying(ServerApplying serverApplying, DBStoreTransaction.TransactionState targetState, ManagedObjectContext managedObjectContext, boolean claimCategories){
            String transactionId = serverApplying.getTransactionId();
            String itemId = serverApplying.getItem();

            // A transaction is created only when claimCategories is set; otherwise an unknown id
            // returns null with nothing applied.
            DBStoreTransaction transaction = findTransaction(transactionId, managedObjectContext, claimCategories);
            if (transaction == null) return null;

            boolean consumable = serverApplying.isConsumable();
            ServerItem.Product product = serverApplying.getProduct();
            // The value of multiple languages
            Map<String, String> names = serverApplying.getName();
            String iconUrl = serverApplying.getIcon();

            // Keep the original icon URL in database if no value is provided

            if (claimCategories && transaction.isNew()){
                // Claim the item and its categories for the new transaction
                transaction.setItemId(itemId);
                Set<String> categories = new HashSet<String>();
                categories.addAll(serverApplying.getCategories());
                saveTransactionCategories(transactionId, categories, managedObjectContext);
                // Mark the transaction as claimed
                transaction.setTransactionState(DBStoreTransaction.TransactionState.Claimed);

            }

            String purchasedTimestamp = serverApplying.getPurchaseTimestamp();
            // Convert the PurchaseTime to timestamp in integer format
            if (purchasedTimestamp != null){
                // The server timestamp is parsed with the shared format from ElvavoStringUtils. On
                // a parse failure the stored purchase time is kept.
                DateFormat format = ElvavoStringUtils.getDateFormat(true);
                long purchasedTime;
                try {
                    purchasedTime = format.parse(purchasedTimestamp).getTime();
                    transaction.setPurchasedTime(purchasedTime);
                } catch (ParseException e) {

                    Log.error(LOG_TAG, "PurchaseTime from server response cannot be parsed!", e);
                }
            }

            // Try to figure out the claim state of transaction, based on the target state and local state.
            if (targetState != null){
                DBStoreTransaction.TransactionState localState = transaction.getTransactionState();
                int localPriority = localState.getPriority();
                int targetPriority = targetState.getPriority();
                // A local state with negative priority is only replaced by a state of equal or higher priority
                if (localPriority < 0 && targetPriority < localPriority){
                    Log.e(LOG_TAG, "Not reasonable to update transaction [" + transaction.getTransactionId() + "] from " + localState + " to " + targetState + ". Transaction state keep as original.");
                    targetState = localState;
                }

                transaction.setTransactionState(targetState);
            }


            // The consumable flag is always overwritten; icon, product and names are set only when
            // the server sent them.
            transaction.setConsumable(consumable);

            if (iconUrl != null){
                transaction.setIconUrl(iconUrl);
            }

            if (product != null){
                transaction.setProductType(product);
            }

            if (names != null){
                transaction.setNames(names);
            }

            return transaction;
        }

        /**
         * Reads the transaction view. A row is kept when it is non-consumable, has no beneficiary,
         * has a transaction id different from its item id, and has a collection priority of 0 or
         * more. A category id narrows the result further. Rows are sorted by collection priority,
         * then by sorting value, then newest purchase first.
         */
        public static List<DBStoreTransaction> listCollectionTransactions(String categoryId){
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            ElvavoTable table = ElvavoTable.StoreTransactionView;
            // Exclusive conditions for transaction viewing
            StringBuilder baseWhereClause = new StringBuilder()
                    .append("isConsumable").append("=0 AND ")
                    .append("beneficiarId").append(" IS NULL AND ")
                    .append("transactionId").append("!=").append("itemId").append(" AND ")
                    .append("myCollectionPriority").append(" >= 0");

            String[] additionalParameters;

            if (categoryId != null){
                baseWhereClause.append(" AND ");
                baseWhereClause.append("categoryId").append("=?");
                additionalParameters = new String[]{categoryId};
            }else{
                additionalParameters = null;
            }

            String sortOrder = new StringBuilder()
                    .append("myCollectionPriority").append(" DESC,")
                    .append("transactionSortingValue").append(" DESC,")
                    .append("purchasedTime").append(" DESC")
                    .toString();
            Cursor cursor = CursorFactory.queryTable(table, null, baseWhereClause.toString(), additionalParameters,
                    null, null, sortOrder, null);
            return managedObjectContext.loadObjects(cursor, table);
        }

        /**
         * Counts rows in ClaimedNotViewed or ClaimedViewing under the same base conditions. With a
         * category id it counts view rows of that category; without one it counts rows of the
         * StoreTransaction table itself. The count is the cursor's row count.
         */
        public static int countUnviewedClaims(String categoryId){
            // Exclusive conditions for transaction viewing
            ElvavoTable baseTable = ElvavoTable.StoreTransactionView;
            StringBuilder baseWhereClause = new StringBuilder()
                    .append("isConsumable").append("=0 AND ")
                    .append("beneficiarId").append(" IS NULL AND ")
                    .append("transactionId").append("!=").append("itemId").append(" AND ")
                    .append("( ").append("transactionState").append("=?").append(" OR ")
                    .append("transactionState").append("=?").append(" )");

            List<String> whereParameters = new ArrayList<String>();
            whereParameters.add(DBStoreTransaction.TransactionState.ClaimedNotViewed.name());
            whereParameters.add(DBStoreTransaction.TransactionState.ClaimedViewing.name());

            if (categoryId == null){
                baseTable = ElvavoTable.StoreTransaction;
            }else{
                baseWhereClause.append(" AND ");
                baseWhereClause.append("categoryId").append("=?");
                whereParameters.add(categoryId);
            }

            Cursor cursor = CursorFactory.queryTable(baseTable, null,
                    baseWhereClause.toString(),
                    whereParameters.toArray(new String[whereParameters.size()]), null, null, null, null);
            int result = 0;

            if (cursor != null && !cursor.isClosed()){
                result = cursor.getCount();
                cursor.close();
            }

            return result;
        }


        /**
         * Both rounds share one context and skip transactions with a beneficiary. The first round
         * moves ClaimedNotViewed to ClaimedViewing; the second moves rows found in ClaimedViewing
         * to Claimed. Each change adds one to the total, which is returned only if save()
         * succeeds, otherwise 0.
         */
        public static int markClaimedAsViewing(){
            int marked = 0;
            ManagedObjectContext objectContext = new ManagedObjectContext();

            // First round to mark all not-viewed as viewing status
            List<DBStoreTransaction> onDemandTransactions = listTransactionsByState(DBStoreTransaction.TransactionState.ClaimedNotViewed, false, objectContext);
            for (DBStoreTransaction transaction : onDemandTransactions){
                transaction.setTransactionState(DBStoreTransaction.TransactionState.ClaimedViewing);
                marked++;
            }

            // Second round to convert the viewing to viewed
            onDemandTransactions = listTransactionsByState(DBStoreTransaction.TransactionState.ClaimedViewing, false, objectContext);
            for (DBStoreTransaction transaction : onDemandTransactions){
                transaction.setTransactionState(DBStoreTransaction.TransactionState.Claimed);
                marked++;
            }

            return objectContext.save() ? marked : 0;
        }

        /**
         * Moves ClaimedNotViewed and any ClaimedViewing transactions without a beneficiary
         * straight to Claimed in one context. The count of changes is returned only when save()
         * succeeds, otherwise 0.
         */
        public static int markAllClaimed() {
            int marked = 0;
            ManagedObjectContext objectContext = new ManagedObjectContext();

            // Directly mark not-viewed as viewed status
            List<DBStoreTransaction> onDemandTransactions = listTransactionsByState(DBStoreTransaction.TransactionState.ClaimedNotViewed, false, objectContext);
            for (DBStoreTransaction transaction : onDemandTransactions){
                transaction.setTransactionState(DBStoreTransaction.TransactionState.Claimed);
                marked++;
            }

            // In case the "for viewing" status still exist, mark it as fully viewed.
            onDemandTransactions = listTransactionsByState(DBStoreTransaction.TransactionState.ClaimedViewing, false, objectContext);
            for (DBStoreTransaction transaction : onDemandTransactions){
                transaction.setTransactionState(DBStoreTransaction.TransactionState.Claimed);
                marked++;
            }

            return objectContext.save() ? marked : 0;
        }
    }

    public static class StoreAssetManagement{

        public static List<String> deletePackageAndAssets(String itemId){
            List<String> imagePaths = new ArrayList<>();

            ManagedObjectContext objectContext = new ManagedObjectContext();
            // Read before the delete below, so the package's tab icon path can still be returned
            // afterwards.
            DBStoreItemPackage deleted = findStoreItemPackage(itemId, objectContext, false);

            // To clear the store item package and its relationship, regardless of others

            ManagedObjectContext.deleteRows(ElvavoTable.StoreItemPackage,
                    "itemId=?",
                    new String[]{itemId});

            ManagedObjectContext.deleteRows(ElvavoTable.StorePackageAssetRelationship,
                    "itemId=?",
                    new String[]{itemId});

            if (deleted != null){
                imagePaths.add(deleted.getTabIconPath());
            }

            // After the relationships are gone, assets whose itemId in the view is null and that
            // still have an image path are collected, and their paths are cleared in the table.
            List<DBStoreItemAsset> packagesAssets = listPackageAssets(null);

            Set<String> assetIds = new HashSet<String>();
            for (DBStoreItemAsset asset : packagesAssets){
                assetIds.add(asset.getAssetId());
                imagePaths.add(asset.getImagePath());
            }

            int updated = clearAssetImagePaths(assetIds);
            Log.debug(updated + " asset(s) deleted image path from DB.");

            // Holds the tab icon path, which may be null, followed by the image path of each
            // collected asset.
            return imagePaths;
        }

        /**
         * Asset ids are escaped into an IN list: {"a1", "a2"} gives "assetId IN ('a1', 'a2')".
         * Matching is by asset id only, so every category's row for those ids is cleared. An empty
         * set runs no query and gives 0. Otherwise the count of matched rows is returned, but only
         * when save() succeeds.
         */
        private static int clearAssetImagePaths(Set<String> assetIds){
            int updated = 0;
            if (assetIds.size() > 0){
                ElvavoTable table = ElvavoTable.StoreItemAsset;

                StringBuilder where = new StringBuilder();
                where.append("assetId").append(" IN (");
                int count = 0;
                for (String assetId : assetIds){
                    if (count > 0) {
                        where.append(", ");
                    }

                    where.append(DatabaseUtils.sqlEscapeString(String.valueOf(assetId)));
                    count++;
                }
                where.append(")");

                ManagedObjectContext objectContext = new ManagedObjectContext();
                List<DBStoreItemAsset> result = objectContext.query(table, where.toString(), null);
                for (DBStoreItemAsset itemAsset : result){
                    itemAsset.setImagePath((String) null);
                }
                if (objectContext.save()){
                    updated = result.size();
                }
            }
            return updated;
        }

        /**
         * Matches the item id exactly; with create, a missing package is made keyed by its item id
         * and is saved only with the caller's context.
         */
        public static DBStoreItemPackage findStoreItemPackage(String itemId, ManagedObjectContext managedObjectContext, boolean create){
            List<DBStoreItemPackage> result = managedObjectContext.query(ElvavoTable.StoreItemPackage,
                    "itemId=?",
                    new String[]{itemId});

            DBStoreItemPackage storeItemPackage;

            if (result.isEmpty()){
                if (create){
                    storeItemPackage = managedObjectContext.create(ElvavoTable.StoreItemPackage, itemId);
                    storeItemPackage.setItemId(itemId);
                }else{
                    storeItemPackage = null;
                }
            }else{
                storeItemPackage = result.get(0);
            }

            return storeItemPackage;
        }

        /**
         * Ordered by packageOrder ascending, then by newest _id first among equal orders.
         */
        public static List<DBStoreItemPackage> listPackagesByCategory(String categoryId, ManagedObjectContext managedObjectContext){
            Cursor cursor = CursorFactory.queryTable(ElvavoTable.StoreItemPackage,
                    null,
                    "categoryId=?",
                    new String[]{categoryId}, null, null,
                            "packageOrder ASC," +
                            "_id DESC", null);
            return managedObjectContext.loadObjects(cursor, ElvavoTable.StoreItemPackage);
        }

        public static DBStoreItemAsset findStoreItemAsset(String categoryId, String assetId, ManagedObjectContext managedObjectContext, boolean create){
            // The object key concatenates the two ids: category "c1" and asset "a9" give "c1a9".
            String objectId = categoryId + assetId;
            List<DBStoreItemAsset> result = managedObjectContext.query(ElvavoTable.StoreItemAsset,
                    "assetId=? AND categoryId=?",
                    new String[]{assetId, categoryId});

            DBStoreItemAsset storeItemAsset;

            if (result.isEmpty()){
                if (create){
                    storeItemAsset = managedObjectContext.create(ElvavoTable.StoreItemAsset, objectId);
                    storeItemAsset.setAssetId(assetId);
                    storeItemAsset.setCategoryId(categoryId);
                }else{
                    storeItemAsset = null;
                }
            }else{
                storeItemAsset = result.get(0);
            }

            return storeItemAsset;
        }

        public static void saveStorePackageAssets(DBStoreItemPackage storeItemPackage, List<String> assetIds, ManagedObjectContext managedObjectContext){
            final String itemId = storeItemPackage.getItemId();
            // A package without an item id is rejected before anything is deleted.
            if (itemId == null) {
                throw new IllegalArgumentException("Provided a storePackage without item ID!!!");
            }

            // Dedupe the assetIds, so as the StoreItemPackage.
            Set<String> dedupedAssets = new HashSet<String>();

            // Remove the existing relationship for the "itemId" in to-be-inserted list
            ManagedObjectContext.deleteRows(ElvavoTable.StorePackageAssetRelationship,
                    "itemId=?",
                    new String[]{storeItemPackage.getItemId()});

            // Commit all assets to relationship table, dedupe the list in the meanwhile
            for (int i = 0; i < assetIds.size(); i++){
                if (!TextUtils.isEmpty(assetIds.get(i)) && !dedupedAssets.contains(assetIds.get(i))) {
                    DBStorePackageAssetRelationship relationship = newStorePackageAssetRelationship();
                    relationship.setAssetId(assetIds.get(i));
                    relationship.setAssetOrder(i);
                    relationship.setItemId(itemId);
                    relationship.setCategoryId(storeItemPackage.getCategoryId());
                    managedObjectContext.register(relationship);
                    dedupedAssets.add(assetIds.get(i));
                }
            }

            // The original set provided in the argument.
            storeItemPackage.setAssetList(assetIds);
            managedObjectContext.register(storeItemPackage);

        }

        /**
         * Reads view rows that have an image path, for one package or, with a null item id, for
         * rows whose itemId is NULL, sorted by assetOrder.
         */
        public static List<DBStoreItemAsset> listPackageAssets(String itemId){
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            ElvavoTable table = ElvavoTable.StorePackageAssetView;

            StringBuilder selection = new StringBuilder()
                    .append("imagePath").append(" IS NOT NULL AND ");

            String[] parameters;

            selection.append("itemId");
            if (itemId == null){
                selection.append(" IS NULL");
                parameters = null;
            }else{
                selection.append("=?");
                parameters = new String[]{itemId};
            }

            Cursor cursor = CursorFactory.queryTable(table, null, selection.toString(), parameters, null, null,
                    "assetOrder ASC", null);

            List<DBStoreItemAsset> assetList = managedObjectContext.loadObjects(cursor, table);

            // Return an empty list when the package is not saved
            if (itemId != null){
                DBStoreItemPackage storeItemPackage = findStoreItemPackage(itemId, managedObjectContext, false);
                if (storeItemPackage == null){
                    assetList.clear();
                }else{
                    storeItemPackage.removeUnlistedAssets(assetList);
                }
            }

            return assetList;
        }
    }

    public static class RateTable
    {
        public static DBRateTable getRateTable(ManagedObjectContext managedObjectContext) {
            // Reads with no where clause and -1 for both paging arguments, then returns the first
            // row or null.
            List<DBRateTable> list = managedObjectContext.queryPage(ElvavoTable.ShatelRateTable, null, -1, -1);
            if (list.size() > 0) {
                return list.get(0);
            }
            return null;
        }
    }

    public static class ElvavoRateTable
    {
        public static DBElvavoRateTable getRateTableByCountryCode(String countryCode, ManagedObjectContext managedObjectContext) {
            // Matches the country code exactly; the first row or null.
            List<DBElvavoRateTable> list = managedObjectContext.query(ElvavoTable.ElvavoRateTable, "countryCode=?", new String[]{countryCode});
            return list.isEmpty() ? null : list.get(0);
        }
    }

    public static class AdditionalIdentity{
        private final static ElvavoTable TABLE = ElvavoTable.AdditionalIdentity;

        /**
         * Removes every AdditionalIdentity row of the jid and returns the number removed.
         */
        public static int countByJid(String jid){
            return ManagedObjectContext.deleteRows(TABLE, "jid=?",
                            new String[]{jid});
        }

        public static DBAdditionalIdentity findAdditionalIdentity(String jid, String additionalId){
            return findAdditionalIdentityIn(jid, additionalId, null);
        }

        public static DBAdditionalIdentity findAdditionalIdentityIn(String jid, String additionalId, ManagedObjectContext context){
            // Without a context from the caller, a new one is used.
            if (context == null){
                context = new ManagedObjectContext();
            }

            List<DBAdditionalIdentity> identities = context.query(TABLE,
                    new StringBuilder().append("jid").append("=? AND ")
                            .append("additionalId").append("=?").toString(),
                    new String[]{jid, additionalId});

            return identities.isEmpty() ? null : identities.get(0);
        }
    }

    public static class AddFriendRequest{
        public static DBAddFriendRequest findAddFriendRequest(String jid, ElvavoRoster.AddFriendRequestDirection direction, ManagedObjectContext context){
            List<DBAddFriendRequest> result = context.query(ElvavoTable.AddFriendRequest,
                    new StringBuilder().append("jid").append("=? AND ")
                            .append("direction").append("=?").toString(),
                    new String[]{jid, String.valueOf(direction.getCode())});
            if (result.isEmpty()){
                return null;
            }
            return result.get(0);
        }

        /**
         * Inserts a new request with no check for an existing one, then saves the given context at
         * once. Anything else pending in that context is committed too, and save()'s result is
         * returned.
         */
        public static boolean saveAddFriendRequest(String jid, ElvavoRoster.AddFriendRequestDirection direction, Date creation, String note, ManagedObjectContext context){
            DBAddFriendRequest friendRequest = newAddFriendRequest();
            friendRequest.setJid(jid);
            friendRequest.setDirection(direction);
            friendRequest.setNote(note);
            friendRequest.setCreationDate(creation);
            context.register(friendRequest);
            return context.save();
        }

        /**
         * Removes every request of this jid and direction and returns the number removed.
         */
        public static int countAddFriendRequests(String jid, ElvavoRoster.AddFriendRequestDirection direction){
            return ManagedObjectContext.deleteRows(ElvavoTable.AddFriendRequest,
                            new StringBuilder().append("jid").append("=? AND ")
                                    .append("direction").append("=?").toString(),
                            new String[]{jid, String.valueOf(direction.getCode())});
        }
    }

    public static class CallItem{
        /**
         * Matches the message id exactly; with createIfNull, a missing item is made with only its
         * message id set and is saved only with the caller's context.
         */
        public static DBCallItem findCallItem(String messageId, boolean createIfNull, ManagedObjectContext context){

            List<DBCallItem> results = context.query(ElvavoTable.CallItem,
                    "messageId=?",
                    new String[]{messageId});

            DBCallItem item = null;
            if (results.isEmpty()){
                if (createIfNull){
                    item = context.create(ElvavoTable.CallItem);
                    item.setMessageId(messageId);
                }
            }else{
                item = results.get(0);
            }

            return item;
        }
    }
}
