/*
 * Stores media attachments of chat messages, one row per item, tied to a message by messageId. The
 * embedded file, data and resource are held as JSON text. Static methods create the table, add
 * columns during upgrades, rebuild the table to rename a column, and backfill resource attributes
 * for youtube, youku and itunes rows. Instance accessors convert the JSON columns to and from
 * EmbeddedFile, EmbeddedData and EmbeddedResource through a caller-supplied ObjectMapper. They map
 * missing values to defaults such as the normal type or a TTL of 0.
 */
package com.elvavo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.json.ElvavoJson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DBMediaItem extends ManagedObject {
	private final static String TAG = "DBMediaItem";

    public static final ElvavoTable table = ElvavoTable.MediaItem;
    private static final String tableName = table.getTableName();
    
    @Override
    public M800Table getTable() {
    	return hasListeners();
    }
    
    protected static void createTable(SQLiteDatabase db) {
        // When SQLite foreign key enforcement is on, the foreign key makes deleting a chat message
        // delete its media items. Because it is deferred, the check happens at commit time.
        db.execSQL("CREATE TABLE " + tableName + " (" +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "messageId" + " VARCHAR," +
                "roomId" + " VARCHAR," +
                "type" + " VARCHAR," +
                "embeddedFile" + " VARCHAR," +
                "embeddedData" + " VARCHAR," +
                "embeddedResource" + " VARCHAR," +
                "thumbnail" + " VARCHAR," +
                "fileLocalPath" + " VARCHAR," +
                "ephemeralTtl" + " INTEGER," +
                "shouldProcessFile" + " INTEGER," +
                " FOREIGN KEY (" + "messageId" + ") REFERENCES " +
                ElvavoTable.ChatMessage.getTableName() +
                "(" + "messageId" + ") ON DELETE CASCADE DEFERRABLE " +
                "INITIALLY DEFERRED);");

        // Indexes are built right after the table, and any SQL error here reaches the caller
        // uncaught.
        createIndexes(db);
	}
    
    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.createIndexSql(tableName, "_id"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "type"));
        db.execSQL(ElvavoDB.createIndexSql(tableName, "messageId"));
    }

    protected static void dropTable(SQLiteDatabase db) {
        db.execSQL(ElvavoDB.dropTableSql(tableName));
    }
    
    static void createMessageIdIndex(SQLiteDatabase database) {
        database.execSQL(ElvavoDB.createIndexSql(tableName, "messageId"));
	}

    static void addThumbnailColumn(SQLiteDatabase db) {
    	// The compiled statement is closed in finally even when execute throws. The exception
    	// itself still reaches the caller.
    	SQLiteStatement stat = db.compileStatement("ALTER TABLE " + DBMediaItem.table.getTableName() +
                " ADD COLUMN " + "thumbnail" + " VARCHAR");
    	try {
    		stat.execute();
    	} finally {
    		stat.close();
    	}
	}
    
    static void recreateTable(SQLiteDatabase db) {
        // Rebuilds the table through a temporary table in four ordered steps: create, copy rows,
        // drop the old table, rename. Indexes must be rebuilt at the end because dropping a table
        // in SQLite drops its indexes.
        final String tmpTableName = DBMediaItem.tableName + "_tmp";

        // Create the new table under a temporary name
        db.execSQL("CREATE TABLE " + tmpTableName + " (" +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "messageId" + " VARCHAR," +
                "roomId" + " VARCHAR," +
                "type" + " VARCHAR," +
                "embeddedFile" + " VARCHAR," +
                "embeddedData" + " VARCHAR," +
                "embeddedResource" + " VARCHAR," +
                "thumbnail" + " VARCHAR," +
                "fileLocalPath" + " VARCHAR," +
                "ephemeralTtl" + " INTEGER," +
                " FOREIGN KEY (" + "messageId" + ") REFERENCES " +
                ElvavoTable.ChatMessage.getTableName() +
                "(" + "messageId" + ") ON DELETE CASCADE DEFERRABLE " +
                "INITIALLY DEFERRED);");

        // Column names as spelled in the old table
        final String[] columns = new String[] {
                "_id",
                "messageId",
                "roomId",
                "type",
                "embeddedFile",
                "embeddedData",
                "embeddedResource",
                "thumbnail",
                "fileLocalPath",
                "ephemearlTtl"
        };

        // Must match columns index for index, because columns[i] is read from the old table and
        // written to newColumns[i]. Only the last entry differs, which renames the TTL column.
        final String[] newColumns = new String[] {
                "_id",
                "messageId",
                "roomId",
                "type",
                "embeddedFile",
                "embeddedData",
                "embeddedResource",
                "thumbnail",
                "fileLocalPath",
                "ephemeralTtl"
        };

        // Move data from old table to new table
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append(tmpTableName);
        sb.append("(");
        // Builds the target list with a trailing comma, which deleteCharAt then removes.
        for(String s : newColumns) {
            sb.append(s).append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(") SELECT ");

        // Each source column is read explicitly from the media table, not the joined one. The
        // built SQL has the form INSERT INTO <table>_tmp(_id,...,ephemeralTtl) SELECT <table>._id
        // AS _id,...,<table>.ephemearlTtl AS ephemeralTtl FROM ....
        for(int i = 0; i < columns.length; i++) {
            sb.append(tableName).append('.').append(columns[i]).append(" AS ").append(newColumns[i]).append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        // The INNER JOIN copies only media rows whose messageId matches a row in the joined
        // message table. Other rows are not carried into the new table.
        sb.append(" FROM ").append(tableName)
          .append(" INNER JOIN ").append(DBChatMessage.table.name())
          .append(" USING ")
          .append("(").append("messageId").append(")");

        db.execSQL(sb.toString());

        // Replace old table with new table
        dropTable(db);
        // Renaming after the drop is possible because the drop frees the original name.
        db.execSQL("ALTER TABLE " + tmpTableName + " RENAME TO " + tableName);

        // Re-create indexes
        createIndexes(db);
    }

    /**
     * Unlike the DBElvavoUser upgrade steps, failures here are not caught.
     */
    static void addShouldProcessFileColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + DBMediaItem.table.getTableName() +
                " ADD COLUMN " + "shouldProcessFile" + " INTEGER");
    }
    
    static void fillEmbeddedResourceAttributes(SQLiteDatabase db) {
    	// fill available type attributes 
        String where = "type" + " IN ('"
                + IM800Message.MessageContentType.youtube.name() + "','"
                + IM800Message.MessageContentType.youku.name() + "','"
                + IM800Message.MessageContentType.itunes.name()+"')";
        // The items are loaded into a fresh context so that the final moc.save(db) can write back
        // the changes the fill methods make to them.
        ManagedObjectContext moc = new ManagedObjectContext();
        Cursor cursor = db.query(DBMediaItem.tableName, null, where, null, null, null, null);
        List<DBMediaItem> list = moc.loadObjects(cursor, ElvavoTable.MediaItem);
        ObjectMapper mapper = ElvavoJson.objectMapperWithNonNull();
        for (DBMediaItem item : list) {
            // getType maps a null type to normal, which falls through to default.
            switch (item.getType()) {
			case youtube:
			case youku:
				fillVideoAttributes(item, mapper, db);
				break;
			case itunes:
				fillItunesAttributes(item, mapper);
				break;
			default:
				break;
			}
        }
        moc.save(db);
    }

	/**
	 * Touches only items whose resource parses and has no attributes yet, so a second run leaves
	 * already filled items alone. The flat JSON fields are copied into an attribute map, and the
	 * whole object is then serialised back into the item's resource JSON.
	 */
	private static void fillVideoAttributes(DBMediaItem item, ObjectMapper mapper, SQLiteDatabase database) {
		EmbeddedResource embeddedResourceObj = item.getEmbeddedResource(mapper);
        if (embeddedResourceObj != null && embeddedResourceObj.getAttributes() == null) {
        	// The country setting is read once per video item. Example: a stored code of CN picks
        	// youku, while null, empty or any other code picks youtube.
        	String countryCode = getCountryCode(database);
        	if (!TextUtils.isEmpty(countryCode) && countryCode.equalsIgnoreCase("cn")) {
            	embeddedResourceObj.setNetwork(EmbeddedResource.ResourceNetwork.youku);
            } else {
            	embeddedResourceObj.setNetwork(EmbeddedResource.ResourceNetwork.youtube);
            }
	        try {
	        	JSONObject attributeJsonObj = new JSONObject(item.getEmbeddedResourceJson());
		        Map<String, String> map = new HashMap<String, String>();
				// getString throws when a key is missing, so one absent field logs, returns, and
				// leaves the item's JSON unchanged.
				map.put("videoId", attributeJsonObj.getString("videoId"));					
				map.put("videoName", attributeJsonObj.getString("videoName"));
				map.put("duration", attributeJsonObj.getString("duration"));
				map.put("thumbnail", attributeJsonObj.getString("thumbnail"));
				map.put("viewCount", attributeJsonObj.getString("viewCount"));
	            embeddedResourceObj.setAttributes(map);
	        } catch(JSONException e) {
	        	Log.error(TAG, "Error set video json attributes ", e);
	        	return;
	        }
	        try {
        		item.setEmbeddedResourceJson(mapper.writeValueAsString(embeddedResourceObj));
        	} catch (JsonProcessingException e) {
        		Log.error(TAG, "Error write video embeddedResource value as string", e);
        	}
        }
	}
	
	private static String getCountryCode(SQLiteDatabase database) {
		String countryCode = null;
		final String[] columns = new String[] {"value"};
	 	// Returns the value from the first matching settings row. Returns null when there is no
	 	// match or the cursor is null.
	 	Cursor cursor = database.query(
	 			DBSetting.tableName,
	 			columns, "key=?",
	 			new String[] { "com.elvavo.user.iso.country.code" },
	 			null, null, null);
	 	if (cursor != null) {
	 		if (cursor.moveToFirst()) {
	 			int index = cursor.getColumnIndex("value");
	 			countryCode = cursor.getString(index);
	 		}
	        cursor.close();
	 	}
		
		return countryCode;
	}

	/**
	 * Same flow as fillVideoAttributes, using the track fields and the itunes network, with no
	 * country lookup.
	 */
	private static void fillItunesAttributes(DBMediaItem item, ObjectMapper mapper) {
		EmbeddedResource embeddedResourceObj = item.getEmbeddedResource(mapper);
        if (embeddedResourceObj != null && embeddedResourceObj.getAttributes() == null) {
        	embeddedResourceObj.setNetwork(EmbeddedResource.ResourceNetwork.itunes);
	        try {
	        	JSONObject attributeJsonObj = new JSONObject(item.getEmbeddedResourceJson());
		        Map<String, String> map = new HashMap<String, String>();
				map.put("trackId", attributeJsonObj.getString("trackId"));					
				map.put("trackName", attributeJsonObj.getString("trackName"));
				map.put("artistName", attributeJsonObj.getString("artistName"));
				map.put("artworkUrl", attributeJsonObj.getString("artworkUrl"));
				map.put("previewUrl", attributeJsonObj.getString("previewUrl"));
	            embeddedResourceObj.setAttributes(map);
	        } catch(JSONException e) {
	        	Log.error(TAG, "Error set music json attributes ", e);
	        	return;
	        }
	        try {
        		item.setEmbeddedResourceJson(mapper.writeValueAsString(embeddedResourceObj));
        	} catch (JsonProcessingException e) {
        		Log.error(TAG, "Error write music embeddedResource value as string", e);
        	}
        }		
	}

    public ElvavoTable hasListeners() {
        return table;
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
    
    public IM800Message.MessageContentType getType() {
    	String value = getValue("type");
    	// A null type reads as normal. Other text is passed to parseContentType.
    	return (value != null) ?
                IM800Message.MessageContentType.parseContentType(value) :
                IM800Message.MessageContentType.normal;
    }
    
    public void setType(final IM800Message.MessageContentType type) {
    	setValue("type", type == null ? null : type.name());
    }
    
    public EmbeddedFile getEmbeddedFile(final ObjectMapper mapper) {
    	String value = getValue("embeddedFile");
        // A null column gives null without touching the mapper. Otherwise the JSON is parsed by
        // EmbeddedFile.fromJson.
        return (value != null) ? EmbeddedFile.fromJson(value, mapper) : null;
    }

    public void setEmbeddedFile(final EmbeddedFile embeddedFile, final ObjectMapper mapper) {
    	setValue("embeddedFile", embeddedFile == null ? null : embeddedFile.toJsonString(mapper));
    }

    public String getEmbeddedFileJson() {
    	return getValue("embeddedFile");
    }

    public void setEmbeddedFileJson(final String embeddedFile) {
    	setValue("embeddedFile", embeddedFile);
    }
    
    public EmbeddedData getEmbeddedData(final ObjectMapper mapper) {
    	String value = getValue("embeddedData");
        return (value != null) ? EmbeddedData.fromJson(value, mapper) : null;
    }

    public boolean shouldProcessFile() {
        // A null column counts as 0, so such rows read as false.
        int shouldProcessFile = getIntOrDefault("shouldProcessFile", 0);
        return shouldProcessFile != 0;
    }

    public void setShouldProcessFile(boolean isMedia) {
        setValue("shouldProcessFile", isMedia);
    }

    public void setEmbeddedData(final EmbeddedData embeddedData, final ObjectMapper mapper) {
    	setValue("embeddedData", embeddedData == null ? null : embeddedData.toJsonString(mapper));
    }

    public String getEmbeddedDataJson() {
    	return getValue("embeddedData");
    }

    public void setEmbeddedDataJson(final String embeddedData) {
    	setValue("embeddedData", embeddedData);
    }
    
    public EmbeddedResource getEmbeddedResource(final ObjectMapper mapper) {
    	String value = getValue("embeddedResource");
        return (value != null) ? EmbeddedResource.fromJson(value, mapper) : null;
    }
    
    public String getEmbeddedResourceJson() {
    	return getValue("embeddedResource");
    }
    
    public void setEmbeddedResource(final EmbeddedResource embeddedResource, final ObjectMapper mapper) {
    	setValue("embeddedResource", embeddedResource == null ? null : embeddedResource.toJsonString(mapper));
    }
    
    public void setEmbeddedResourceJson(final String embeddedResource) {
    	setValue("embeddedResource", embeddedResource);
    }
    
    public String getFileLocalPath() {
    	return getValue("fileLocalPath");
    }
    
    public void setFileLocalPath(final String fileLocalPath) {
    	setValue("fileLocalPath", fileLocalPath);
    }
    
    public int getEphemeralTtl() {
    	Integer value = getInteger("ephemeralTtl");
    	// A null TTL reads as 0.
    	return (value == null) ? 0 : value.intValue();
    }
    
    public void setEphemeralTtl(final int ephemeralTtl) {
        setValue("ephemeralTtl", ephemeralTtl);
    }
}
