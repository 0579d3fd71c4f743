/*
 * Maps one row of the chat message table and holds the schema upgrade steps for it. The static
 * methods run against an open SQLiteDatabase: createTable builds the current layout, while
 * addVersionColumns, addInquiryIdColumn, markControlMessagesAsGroupChat, migrateToMediaTable and
 * recreateWithParticipants each reshape an existing table. recreateWithParticipants copies rows
 * into a temporary table, rewrites chat types and swaps the tables, then converts JSON bodies
 * through updateJsonMessageBodies and convertJsonBody. The instance getters and setters read and
 * write columns by name through the inherited value store, and fall back to defaults where a
 * stored value is missing or cannot be parsed.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Pair;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.M800MessageContentTypeMatcher;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.json.ElvavoJson;
import com.elvavo.notification.EmbeddedJsonElement;
import com.elvavo.notification.ElvavoJsonMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DBChatMessage extends ManagedObject {

    private static final String TAG = "DBChatMessage";

    public static final ElvavoTable table = ElvavoTable.ChatMessage;

    /**
     * Ids of the messages being sent right now; the resend scan skips them.
     */
    public static final Set<String> MESSAGE_ID_SENDING = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static final String tableName = table.getTableName();

    /**
     * Column names in the same order as createTable. fromView copies exactly these keys, so a new
     * column must be added here as well as to both CREATE TABLE statements.
     */
    static final String[] columns = {
            "_id",
            "messageId",
            "roomId",
            "roomType",
            "direction",
            "date",
            "status",
            "senderID",
            "recipientID",
            "type",
            "content",
            "latitude",
            "longitude",
            "version",
            "recipientRead",
            "removed",
            "inquiryId",
            "recordId",
            "prevRecordId",
    };

    protected static void createTable(SQLiteDatabase db) {
        // messageId is UNIQUE, so SQLite rejects a second row with the same id. DBCallItem
        // references this column through its foreign key.
        String tableCreateSQL = "CREATE TABLE " + tableName + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "messageId VARCHAR UNIQUE," +
                "roomId VARCHAR," +
                "roomType VARCHAR," +
                "direction INTEGER," +
                "date INTEGER," +
                "status VARCHAR," +
                "senderID VARCHAR," +
                "recipientID VARCHAR," +
                "type VARCHAR," +
                "content VARCHAR," +
                "latitude VARCHAR," +
                "longitude VARCHAR," +
                "version INTEGER," +
                "recipientRead INTEGER," +
                "removed INTEGER," +
                "inquiryId VARCHAR," +
                "recordId VARCHAR," +
                "prevRecordId VARCHAR" +
                ");";
        // Unlike DBCallItem.createTable, failures here are not caught and reach the caller.
        db.execSQL(tableCreateSQL);
        createIndexes(db);
    }

    /**
     * Drops the chat message table.
     */
    protected static void dropTable(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.dropTableSql(tableName));
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.createIndexSql(tableName, "_id"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "messageId"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "date"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "recordId"));
        // The composite indexes cover filters on roomId, or on roomId plus type, together with
        // date.
        db.execSQL(ElvavoDB.createCompositeIndexSql(tableName, "roomId", "date"));
        db.execSQL(ElvavoDB.createCompositeIndexSql(tableName, "roomId", "type", "date"));
    }

    static void migrateToMediaTable(SQLiteDatabase db){
        // Adds the _id index, then copies media data out of each message into the media item
        // table.
        db.execSQL(ElvavoDB.createIndexSql(tableName, "_id"));
        migrateMediaMessages(db);
    }

    private static void migrateMediaMessages(SQLiteDatabase db){
        // Rows are read through one context and new items are written through a second, so
        // context2.save stores only the new media items and never writes the queried messages
        // back.
        ManagedObjectContext context = new ManagedObjectContext();

        List<DBChatMessage> mediaList = context.query(table, null, null);

        ManagedObjectContext context2 = new ManagedObjectContext();

        for(DBChatMessage message : mediaList){
            // A row whose content type is not media gets no media item.
            if(!message.getContentType().isMediaContent()){
                continue;
            }

            DBMediaItem mediaItem = (DBMediaItem)context2.create(ElvavoTable.MediaItem);
            mediaItem.setMessageId(message.getMessageId());
            mediaItem.setRoomId(message.getRoomId());
            mediaItem.setType(message.getContentType());

            String embeddedDataJson = message.getEmbeddedDataJson();
            String embeddedFileJson = message.getEmbeddedFileJson();
            // The attribute1 to attribute3 columns are read by name and are absent from the
            // columns list. They carry the embedded data JSON, the embedded file JSON and a
            // per-type extra value.
            String ephemeral = message.getEphemeralValue();

            ObjectMapper mapper = ElvavoJson.objectMapperWithNonNull();

            EmbeddedData embeddedData = embeddedDataJson != null ? EmbeddedData.fromJson(embeddedDataJson, mapper) : null;
            EmbeddedFile embeddedFile = embeddedFileJson != null ? EmbeddedFile.fromJson(embeddedFileJson, mapper) : null;

            if(embeddedData != null) {
                mediaItem.setEmbeddedData(embeddedData, mapper);
            }

            if(embeddedFile != null) {
                mediaItem.setEmbeddedFile(embeddedFile, mapper);
            }

            switch(message.getContentType()){
                case image:
                case video:
                case audio:
                    // For image, video and audio, the third attribute holds the local file path.
                    if(ephemeral != null){
                        mediaItem.setFileLocalPath(ephemeral);
                    }
                    break;

                case ephemeral:
                    // A missing or non-numeric value leaves the ttl at 0. For example, "30" gives
                    // 30 and "abc" gives 0.
                    int ttl = 0;
                    if(ephemeral != null) {
                        try {
                            ttl = Integer.valueOf(ephemeral);
                        } catch (NumberFormatException e) {
                            // Ignore
                        }
                    }
                    mediaItem.setEphemeralTtl(ttl);
                    break;

                case sticker:
                    // For sticker and animation messages, the content column holds the resource
                    // id, which becomes an EmbeddedResource with a null second value.
                    String stickerId = message.getContent();
                    EmbeddedResource resource = new EmbeddedResource(stickerId, null, EmbeddedResource.ResourceType.sticker);
                    mediaItem.setEmbeddedResource(resource, mapper);
                    break;

                case animation:
                    String animationId = message.getContent();
                    EmbeddedResource animationResource = new EmbeddedResource(animationId, null, EmbeddedResource.ResourceType.animation);
                    mediaItem.setEmbeddedResource(animationResource, mapper);
                    break;

                default:
                    // Reached by media types not listed above. The media item is still created
                    // with its shared fields and any embedded data or file.
                    Log.warn(TAG, "Not media type message is being migrated to media table!! - " + message.getContentType());
                    break;
            }
        }

        // All media items are written in this single save, so none are stored if the loop throws
        // before it.
        context2.save(db);
    }

    private String getEmbeddedDataJson(){
        return getValue("attribute1");
    }

    private String getEmbeddedFileJson(){
        return getValue("attribute2");
    }

    private String getEphemeralValue(){
        return getValue("attribute3");
    }

    static void addVersionColumns(final SQLiteDatabase db) {
        final String stmInt = "ALTER TABLE " + tableName + " ADD COLUMN ";

        // Each ALTER adds one nullable column. Running this twice fails, because SQLite rejects a
        // duplicate column name.
        db.execSQL(stmInt + "version" + " INTEGER");
        db.execSQL(stmInt + "recipientRead" + " INTEGER");
        db.execSQL(stmInt + "removed" + " INTEGER");
    }

    static void addInquiryIdColumn(final SQLiteDatabase db) {
        final String stmVarchar = "ALTER TABLE " + tableName + " ADD COLUMN ";

        db.execSQL(stmVarchar + "inquiryId" + " VARCHAR");
    }

    static void markControlMessagesAsGroupChat(final SQLiteDatabase db) {
        // Sets the MessageType column, which recreateWithParticipants later reads as roomType, to
        // groupchat for every row whose content type is in the control message selection.
        final String stmUpdate = "UPDATE " + tableName + " SET MessageType " + "='" + IM800Message.MessageType.groupchat.name() + "' " + "WHERE type IN " + IM800Message.MessageContentType.getControlMessageSelectionString();
        db.execSQL(stmUpdate);
    }

    static void recreateWithParticipants(final SQLiteDatabase db) {
        final String tmpTableName = tableName + "_tmp";

        // Create new table with participants
        final String stmCreate = "CREATE TABLE " + tmpTableName + " (" +
                                 "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                 "messageId VARCHAR UNIQUE," +
                                 "roomId VARCHAR," +
                                 "roomType VARCHAR," +
                                 "direction INTEGER," +
                                 "date INTEGER," +
                                 "status VARCHAR," +
                                 "senderID VARCHAR," +
                                 "recipientID VARCHAR," +
                                 "type VARCHAR," +
                                 "content VARCHAR," +
                                 "latitude VARCHAR," +
                                 "longitude VARCHAR," +
                                 "version INTEGER," +
                                 "recipientRead INTEGER," +
                                 "removed INTEGER," +
                                 "inquiryId VARCHAR," +
                                 "recordId VARCHAR," +
                                 "prevRecordId VARCHAR" +
                                 ");";

        // The new table has the same layout as createTable. Building it beside the old one lets
        // rows be copied across before the old table is dropped.
        db.execSQL(stmCreate);

        final String participantTableName = ElvavoTable.ChatParticipant.getTableName();

        // Create sub query for sender
        final String senderSubQuery = " SELECT " + tableName + "._id AS senderMessageId," + participantTableName + ".jid AS senderID " + "FROM " + tableName + " " + "LEFT JOIN " + participantTableName + " " + "ON " + tableName + ".senderID = " + participantTableName + "._id";

        // Create sub query for recipient
        final String recipientSubQuery = " SELECT " + tableName + "._id AS recipientMessageId," + participantTableName + ".jid" + " AS recipientID " + "FROM " + tableName + " " + "LEFT JOIN " + participantTableName + " " + "ON " + tableName + ".recipientID = " + participantTableName + "._id";

        // Copies every message and replaces the senderID and recipientID participant row ids with
        // each participant's jid, matching the sender and recipient lookups on the message _id.
        // The LEFT JOINs keep messages that have no matching participant, leaving that id null.
        // recordId and prevRecordId are not in the insert list, so they start as null.
        final String stmInsert = "INSERT INTO " + tmpTableName + "(_id,messageId,roomId,roomType,direction,date,status,senderID,recipientID,type,content,latitude,longitude,version,recipientRead,removed,inquiryId) SELECT " + tableName + "._id AS _id," + tableName + ".messageId AS messageId," + tableName + ".roomId AS roomId," + tableName + ".MessageType AS roomType," + tableName + ".direction AS direction," + tableName + ".date AS date," + tableName + ".status AS status," + "Participants.senderID AS senderID," + "Participants.recipientID AS recipientID," + tableName + ".type AS type," + tableName + ".content AS content," + tableName + ".latitude AS latitude," + tableName + ".longitude AS longitude," + tableName + ".version AS version," + tableName + ".recipientRead AS recipientRead," + tableName + ".removed AS removed," + tableName + ".inquiryId" +
                                 " AS inquiryId FROM " + tableName + " " + "LEFT JOIN " + "( SELECT * FROM " + "(" + senderSubQuery + ") AS Sender, " + "(" + recipientSubQuery + ") AS Recipient " + "WHERE Sender.senderMessageId = Recipient.recipientMessageId " +
                                 ") AS Participants ON " + tableName + "._id = Participants.senderMessageId";

        db.execSQL(stmInsert);

        // Update group chat
        final String updateGroupChatSql = "UPDATE " + tmpTableName + " SET " +
                "roomType='" +
                ElvavoChatType.GROUP.name() + "' " +
                "WHERE roomType='" + IM800Message.MessageType.groupchat.name() + "'";
        // Maps old MessageType names to ElvavoChatType names; a row with any other value keeps it
        // unchanged.
        db.execSQL(updateGroupChatSql);

        // Update native chat
        final String updateNormalChatSql = "UPDATE " + tmpTableName + " SET " +
                "roomType='" +
                ElvavoChatType.NATIVE.name() + "' " +
                "WHERE roomType='" + IM800Message.MessageType.chat.name() + "'";
        db.execSQL(updateNormalChatSql);

        // Update custom chat
        final String updateCustomChatSql = "UPDATE " + tmpTableName + " SET " +
                "roomType='" +
                ElvavoChatType.CUSTOM.name() + "' " +
                "WHERE roomType='" + IM800Message.MessageType.custom.name() + "'";
        db.execSQL(updateCustomChatSql);

        // Update SMS message chat type
        final String updateSmsTypeSql = "UPDATE " + tmpTableName + " SET " +
                "roomType='" +
                ElvavoChatType.SMS.name() + "' " +
                "WHERE type='" + IM800Message.MessageContentType.sms.name() + "'";
        // Runs after the room type mapping, so SMS content overrides it. For example, an sms
        // message in a chat room ends as SMS, not NATIVE.
        db.execSQL(updateSmsTypeSql);

        // Update System message chat type
        final String updateSystemMessageSql = "UPDATE " + tmpTableName + " SET " +
                "roomType='" + ElvavoChatType.SYSTEM_TEAM.name() + "' " +
                "WHERE roomId LIKE '%SYSTEM_TEAM%'";
        // Runs last, so any roomId containing SYSTEM_TEAM overrides every earlier mapping.
        db.execSQL(updateSystemMessageSql);

        // Delete original table
        dropTable(db);

        // The old table is dropped first so the temporary one can take its name. Dropping a table
        // also removes its indexes, which is why createIndexes runs after the rename.
        final String dropRenameStm = "ALTER TABLE " + tmpTableName + " " + "RENAME TO " + tableName;
        db.execSQL(dropRenameStm);

        createIndexes(db);

        try {
            // A failure while converting JSON bodies is only logged, and this method still returns
            // normally.
            updateJsonMessageBodies(db);
        } catch (IOException e) {
            Log.error(TAG, "Failed to update json message body", e);
        }
    }

    private static void updateJsonMessageBodies(final SQLiteDatabase db) throws IOException {
        // Unknown JSON properties are ignored when reading and null fields are omitted when
        // writing, so a converted body holds only the fields that were set.
        final ObjectMapper mapper = new ObjectMapper();

        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        // Get all messages with JSON body
        final String[] projection = {"_id", "content"};
        final String selection = "type=?";
        final String[] bindingArgs = {IM800Message.MessageContentType.json.name()};
        final Cursor jsonMessageCursor = db.query(tableName, projection, selection, bindingArgs, null, null, null);
        final List<Pair<Long, ContentValues>> updateItems = new ArrayList<>();
        // Every row is read and converted before any update, so the cursor is closed before rows
        // are written.
        if (jsonMessageCursor.moveToFirst()) {
            do {
                final long msgId = jsonMessageCursor.getInt(0);
                final String jsonBody = jsonMessageCursor.getString(1);
                String convertedMessage = null;
                try {
                    convertedMessage = convertJsonBody(jsonBody, mapper);
                } catch (IOException e) {
                    Log.error(TAG, "Failed to convert json message body", e);
                }
                // A body that fails to convert or does not match is left unchanged.
                if (convertedMessage != null) {
                    final ContentValues v = new ContentValues();
                    v.put("content", convertedMessage);
                    updateItems.add(new Pair<>(msgId, v));
                }
            } while (jsonMessageCursor.moveToNext());
        }

        jsonMessageCursor.close();

        // All updates run in one transaction. If any update throws SQLiteException, it is logged,
        // setTransactionSuccessful is skipped, and endTransaction rolls back every update.
        db.beginTransaction();

        try {
            // Update JSON body
            for (Pair<Long, ContentValues> item : updateItems) {
                final String updateSelection = "_id=?";
                final String[] updateBindings = {String.valueOf(item.first)};
                db.update(tableName, item.second, updateSelection, updateBindings);
            }

            db.setTransactionSuccessful();
        } catch (final SQLiteException e) {
            Log.error(TAG, "Failed to update json message body", e);
        } finally {
            db.endTransaction();
        }
    }

    private static String convertJsonBody(final String jsonBody, final ObjectMapper mapper) throws IOException {
        ElvavoJsonMessage elvavoJsonMessage = null;

        // A null body or one not matching jsonBodyPattern gives null, which leaves the row
        // untouched. A readValue failure throws IOException to the caller, which logs it per row.
        if (jsonBody != null && ElvavoMessageBuilder.jsonBodyPattern.matcher(jsonBody).matches()) {
            // Parse new string to body elements
            final ElvavoMessageBuilder.JsonBodyHolder maap = mapper.readValue(jsonBody, ElvavoMessageBuilder.JsonBodyHolder.class);
            if (maap != null) {
                elvavoJsonMessage = new ElvavoJsonMessage();
                final Iterator<List<EmbeddedJsonElement>> iterator = maap.iterator();
                while (iterator.hasNext()) {
                    // Elements are applied in order, so a later element of the same type replaces
                    // an earlier one. For example, text "a" then text "b" leaves text "b".
                    // Elements with no type, and types other than those below, are skipped.
                    for (EmbeddedJsonElement element : iterator.next()) {
                        final EmbeddedJsonElement.Type type = element.getType();
                        if (type == null) {
                            continue;
                        }

                        final String value = element.getValue();

                        switch (type) {
                            case text:
                                elvavoJsonMessage.setText(value);
                                break;

                            case image:
                                // An href image is kept as a URL; any other image value is kept as
                                // image data.
                                if (element.isHref()) {
                                    elvavoJsonMessage.setImageUrl(value);
                                } else {
                                    elvavoJsonMessage.setImageData(value);
                                }
                                break;

                            case link:
                                elvavoJsonMessage.setLink(value);
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        }

        // Stays null when nothing was parsed or when writing fails; a write error is only logged.
        String updatedJson = null;
        if (elvavoJsonMessage != null) {
            try {
                updatedJson = mapper.writeValueAsString(elvavoJsonMessage);
            } catch (JsonProcessingException e1) {
                Log.error("Failed to write value!", e1);
            }
        }

        return updatedJson;
    }

    public ElvavoTable getElvavoTable() {
        return table;
    }

    @Override
    public M800Table getTable() {
        return getElvavoTable();
    }

    public String getMessageId() {
        return getValue("messageId");
    }

    public void setMessageId(String messageId) {
        setValue("messageId", messageId);
    }

    public String getRoomId() {
        return getValue("roomId");
    }

    public void setRoomId(String roomId) {
        setValue("roomId", roomId);
    }

    public ElvavoChatType getRoomType() {
        final String chatType = getValue("roomType");
        // A null or empty value gives null. Any other value must be an exact ElvavoChatType name,
        // or valueOf throws.
        return TextUtils.isEmpty(chatType) ? null : ElvavoChatType.valueOf(chatType);
    }

    public void setRoomType(final ElvavoChatType chatType) {
        setValue("roomType", chatType.name());
    }

    public IM800Message.MessageDirection getDirection() {
        String str = getValue("direction");
        try {
            // A null or non-numeric value makes parseInt throw NumberFormatException, which gives
            // INCOMING.
            return IM800Message.MessageDirection.fromIndex(Integer.parseInt(str));
        } catch (NumberFormatException e) {
            return IM800Message.MessageDirection.INCOMING;
        }
    }

    public void setDirection(IM800Message.MessageDirection direction) {
        // Stores the ordinal, which getDirection passes to fromIndex.
        setValue("direction", direction.ordinal());
    }

    public long getDate() {
        try {
            // A missing or unparsable date gives the current time, so the result changes from call
            // to call; getDateOrDefault lets the caller choose the fallback instead.
            return Long.parseLong(getValue("date"));
        } catch (NumberFormatException e) {
            return System.currentTimeMillis();
        }
    }

    public long getDateOrDefault(long defaultValue) {
        try {
            return Long.parseLong(getValue("date"));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setDate(long date) {
        setValue("date", date);
    }

    public IM800Message.MessageStatus getStatus() {
        final String statusStr = getValue("status");
        // A missing status gives INVALID; any other text goes to parseStatus.
        return statusStr == null ? IM800Message.MessageStatus.INVALID : IM800Message.MessageStatus.parseStatus(statusStr);
    }

    public void setStatus(IM800Message.MessageStatus status) {
        setValue("status", status.name());
    }

    public String getSenderId() {
        return getValue("senderID");
    }

    public void setSenderId(String senderID) {
        setValue("senderID", senderID);
    }

    public String getRecipientId() {
        return getValue("recipientID");
    }

    public void setRecipientId(String recipientID) {
        setValue("recipientID", recipientID);
    }

    public IM800Message.MessageContentType getContentType() {
        final String contentTypeStr = getValue("type");
        // A missing type counts as normal.
        return contentTypeStr == null ? IM800Message.MessageContentType.normal : IM800Message.MessageContentType.parseContentType(contentTypeStr);
    }

    public void setContentType(final IM800Message.MessageContentType contentType) {
        setValue("type", contentType.name());
    }

    public boolean matchContentType(final M800MessageContentTypeMatcher contentTypeMatcher, ElvavoMessage elvavoMessage, final ElvavoChatType chatType) {

        IM800Message.MessageContentType contentType = null;
        // Any exception from the matcher is logged and treated as no match. The stored type
        // changes only when a type is found.
        try {
            contentType = contentTypeMatcher.getContentType(elvavoMessage, chatType);
        } catch (Exception e) {
            Log.error(TAG,"Failed to match the message content type",e);
        }

        if (contentType != null) {
            setContentType(contentType);
            return true;
        } else {
            return false;
        }
    }

    public String getContent() {
        return getValue("content");
    }

    public void setContent(String content) {
        setValue("content", content);
    }

    public double getLatitude() {
        final String latitudeStr = getValue("latitude");
        // A missing value gives -1.0. Non-numeric text makes parseDouble throw, and that exception
        // is not caught.
        return latitudeStr == null ? -1.0 : Double.parseDouble(latitudeStr);
    }

    public void setLatitude(double latitude) {
        setValue("latitude", latitude);
    }

    public double getLongitude() {
        final String longitudeStr = getValue("longitude");
        return longitudeStr == null ? -1.0 : Double.parseDouble(longitudeStr);
    }

    public void setLongitude(double longitude) {
        setValue("longitude", longitude);
    }

    public void setRecipientRead(final boolean isRead) {
        // Stored as 1 or 0; isRecipientRead treats only 1 as true and reads a missing value as 0.
        setValue("recipientRead", isRead ? 1 : 0);
    }

    public boolean isRecipientRead() {
        int recipientRead = getIntOrDefault("recipientRead", 0);
        return recipientRead == 1;
    }

    public boolean isRemoved() {
        // As with recipientRead, only a stored 1 counts as removed, and a missing value counts as
        // 0.
        int recipientRead = getIntOrDefault("removed", 0);
        return recipientRead == 1;
    }

    public void setInquiryId(final String inquiryId) {
        setValue("inquiryId", inquiryId);
    }

    public void setRecordId(final String recordId) {
        setValue("recordId", recordId);
    }

    public String getRecordId() {
        return getValue("recordId");
    }

    public void setPrevRecordId(final String prevRecordId) {
        setValue("prevRecordId", prevRecordId);
    }

    public String getPrevRecordId() {
        return getValue("prevRecordId");
    }

    static DBChatMessage fromView(DBChatMessageView view) {
        DBChatMessage message = ManagedObjectFactory.newChatMessage();

        // Writes each listed column from the view directly into the values map, so the new object
        // carries the view's row values under the same keys.
        for (String k : DBChatMessage.columns) {
            message.values.put(k, view.getValue(k));
        }

        return message;
    }
}
