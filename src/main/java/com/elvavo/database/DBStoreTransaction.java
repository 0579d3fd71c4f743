/*
 * Maps one row of the store-transaction table onto a ManagedObject and provides static helpers
 * that create, index, drop and recreate that table. Setters write columns through setValue, and
 * some of them also derive other columns. When the transaction id equals the item id, setting
 * either one forces the sorting value to 0 and stamps the purchase time with now. Otherwise
 * setTransactionState fills in a missing purchase time for paid or claimed states and copies that
 * time, or now, into the sorting value. Names are stored as a JSON map from language to text and
 * read back with an English fallback.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elvavo.Log;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.json.ElvavoJson;
import com.elvavo.store.StoreType;

import java.util.Map;

public class DBStoreTransaction extends ManagedObject {
	public final static ElvavoTable table = ElvavoTable.StoreTransaction;
	public final static String tableName = table.getTableName();
	
	/**
	 * Each state carries the value that is written to myCollectionPriority. States before a claim
	 * are large negatives and claimed states are positive; ClaimedNotViewed and ClaimedViewing
	 * share 80.
	 */
	public enum TransactionState {
		CheckedOut(-100000),
		Paid(-90000),
		ClaimedNotConsumed(-80000),
		Illegal(-1),
		Claimed(70),
		ClaimedNotViewed(80),
		ClaimedViewing(80),
		DownloadAlready(60); 
		
		private final int mMyCollectionPriority;
		TransactionState(int priority) {
			mMyCollectionPriority = priority;
		}
		public int getPriority() {
			return mMyCollectionPriority;
		}
	}
	
	@Override
	public M800Table getTable() {
		return getElvavoTable();
	}
	
	/**
	 * Any exception from the CREATE statement or the index statements is logged and swallowed. An
	 * index failure skips the indexes after it but keeps the table that was created.
	 */
	protected static void createTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + tableName 
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "itemId VARCHAR NOT NULL,"
				+ "storeType VARCHAR,"
				+ "transactionState VARCHAR NOT NULL,"
				+ "transactionId VARCHAR NOT NULL,"
				+ "purchasedTime INTEGER,"
				+ "transactionSortingValue INTEGER,"
				+ "names VARCHAR,"
				+ "iconUrl VARCHAR,"
				+ "productType VARCHAR,"
				+ "beneficiaryType VARCHAR DEFAULT NULL,"
				+ "beneficiarId VARCHAR DEFAULT NULL,"
				+ "isConsumable INTEGER NOT NULL DEFAULT 0,"
				+ "myCollectionPriority INTEGER,"
				+ "UNIQUE(transactionId));";
		try {
			db.execSQL(sql);
			createIndexes(db);
		} catch (Exception e) {
			Log.error("Error on create DBStoreTransaction", e);
		}
	}
	
	private static void createIndexes(SQLiteDatabase db) {
		db.execSQL(ElvavoDB.createIndexSql(tableName, "_id"));
		db.execSQL(ElvavoDB.createIndexSql(tableName, "transactionId"));
		db.execSQL(ElvavoDB.createIndexSql(tableName, "transactionSortingValue"));
		db.execSQL(ElvavoDB.createIndexSql(tableName, "itemId"));
		db.execSQL(ElvavoDB.createIndexSql(tableName, "storeType"));
		db.execSQL(ElvavoDB.createIndexSql(tableName, "beneficiarId"));
		db.execSQL(ElvavoDB.createIndexSql(tableName, "beneficiaryType"));
		db.execSQL(ElvavoDB.createIndexSql(tableName, "isConsumable"));
		db.execSQL(ElvavoDB.createIndexSql(tableName, "myCollectionPriority"));
	}
	
	/**
	 * Indexes are dropped in one try and the table in another, so a failed index drop still lets
	 * the table drop run.
	 */
	protected static void dropTable(SQLiteDatabase db) {
		try {
			db.execSQL(ElvavoDB.dropIndexSql(tableName, "_id"));
			db.execSQL(ElvavoDB.dropIndexSql(tableName, "transactionId"));
			db.execSQL(ElvavoDB.dropIndexSql(tableName, "transactionSortingValue"));
			db.execSQL(ElvavoDB.dropIndexSql(tableName, "itemId"));
			db.execSQL(ElvavoDB.dropIndexSql(tableName, "storeType"));
			db.execSQL(ElvavoDB.dropIndexSql(tableName, "beneficiarId"));
			db.execSQL(ElvavoDB.dropIndexSql(tableName, "beneficiaryType"));
			db.execSQL(ElvavoDB.dropIndexSql(tableName, "isConsumable"));
			db.execSQL(ElvavoDB.dropIndexSql(tableName, "myCollectionPriority"));
		} catch (Exception e) {
			Log.error("Error on drop index DBStoreTransaction", e);
		}
		
		try {
			db.execSQL(ElvavoDB.dropTableSql(tableName));
		} catch (Exception e) {
			Log.error("Error on drop DBStoreTransaction", e);
		}
	}
	
	/**
	 * Drops before creating, so all existing rows are lost.
	 */
	public static void recreateTable(SQLiteDatabase db) {
		dropTable(db);
		createTable(db);
	}
	
	protected DBStoreTransaction() {
	}

	public ElvavoTable getElvavoTable() {
		return table;
	}
	
	/**
	 * A null argument is ignored and the old value stays. If the item id now equals the
	 * transaction id, for example both are "abc", the sorting value becomes 0 and the purchase
	 * time is overwritten with now on every call. Whichever of the two ids is set second triggers
	 * this.
	 */
	public void setItemId(String itemId) {
		if (itemId == null)
			return;
		
		setValue("itemId", itemId);
		
		if (isTransactionIdMatchingItemId()) {
			setTransactionSortingValue(0l);
			setPurchasedTime(System.currentTimeMillis());
		}
	}
	
	public String getItemId() {
		return getValue("itemId");
	}
	
	public void setStoreType(StoreType type) {
		setValue("storeType", type == null ? null : type.name());
	}
	
	public StoreType getStoreType() {
		String str = getValue("storeType");
		return str == null ? null : StoreType.valueOf(str);
	}
	
	/**
	 * The id-match check runs first, and matching rows keep the sorting value their id setters
	 * gave them. Example: Paid with no purchase time at now=1000 sets purchasedTime=1000 and
	 * sortingValue=1000. CheckedOut, Illegal and DownloadAlready skip the switch, so with no
	 * purchase time the sorting value becomes now while purchasedTime stays null.
	 */
	public void setTransactionState(TransactionState state) {
		if (state == null)
			return;
		
		if (!isTransactionIdMatchingItemId()) {
			
			switch(state) {
			case Paid:
			case ClaimedNotConsumed:
			case Claimed:
			case ClaimedNotViewed:
			case ClaimedViewing:
				if (getPurchasedTime() == null)
					setPurchasedTime(System.currentTimeMillis());
				break;
			}
			
			Long purchasedTime = getPurchasedTime();
			if (purchasedTime == null) {
				setTransactionSortingValue(System.currentTimeMillis());
			} else {
				setTransactionSortingValue(purchasedTime.longValue());
			}
		}
		
		// The state is stored by enum name and read back with valueOf, so renaming a constant
		// makes stored rows throw IllegalArgumentException in getTransactionState.
		setValue("transactionState", state.name());
		setValue("myCollectionPriority", state.getPriority());
		
	}
	
	public TransactionState getTransactionState() {
		String str = getValue("transactionState");
		return str == null ? null : TransactionState.valueOf(str);
	}
	
	protected void setTransactionId(String transactionId) {
		if (transactionId == null)
			return;
		
		setValue("transactionId", transactionId);
		
		if (isTransactionIdMatchingItemId()) {
			setTransactionSortingValue(0l);
			setPurchasedTime(System.currentTimeMillis());
		}
	}
	
	public String getTransactionId() {
		return getValue("transactionId");
	}
	
	public void setPurchasedTime(long timestamp) {
		setValue("purchasedTime", timestamp);
	}
	
	public Long getPurchasedTime() {
		return getLongValue("purchasedTime");
	}
	
	/**
	 * Written only by the id and state setters.
	 */
	private void setTransactionSortingValue(long transactionSortingValue) {
		setValue("transactionSortingValue", transactionSortingValue);
	}
	
	/**
	 * A null map, or a serialization failure (which is logged), stores null and so clears the
	 * column.
	 */
	public void setNames(Map<String, String> text) {
		String jsonStr = null;
		if (text != null) {
			try {
				jsonStr = ElvavoJson.objectMapperWithNonNull().writeValueAsString(text);	
			} catch (JsonProcessingException e) {
				Log.error("DBStoreTransaction.setName", e.getMessage(), e);
			}
		}
		setNamesRaw(jsonStr);
	}
	
	public void setNamesRaw(String text) {
		setValue("names", text);
	}
	
	/**
	 * A parse failure is logged and returns null. The JSON is read into a raw Map, so the values
	 * are not checked to be strings.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getNames() {
		String jsonValue = getValue("names");
		Map<String, String> result = null;
		if (jsonValue != null) {
			try {
				result = ElvavoJson.objectMapperWithNonNull().readValue(jsonValue, Map.class);	
			} catch (Exception e) {
				Log.error("DBStoreTransaction.getNames", e.getMessage(), e);
			}
		}
		return result;
	}
	
	public void setIconUrl(String iconUrl) {
		setValue("iconUrl", iconUrl);
	}
	
	public String getIconUrl() {
		return getValue("iconUrl");
	}
	
	public void setProductType(ServerItem.Product productType) {
		setValue("productType", productType == null ? null : productType.name());
	}

	public void setBeneficiarId(String beneficiarId) {
		setValue("beneficiarId", beneficiarId);
	}
	
	public String getBeneficiarId() {
		return getValue("beneficiarId");
	}
	
	public boolean hasBeneficiar() {
		return getBeneficiarId() != null;
	}
	
	/**
	 * Stored by enum name. Unlike getStoreType, the matching getter logs unknown names and returns
	 * null instead of throwing.
	 */
	public void setBeneficiaryType(SocialType beneficiaryType) {
		setValue("beneficiaryType", beneficiaryType == null ? null : beneficiaryType.name());
	}
	
	public SocialType getBeneficiaryType() {
		String type = getValue("beneficiaryType");
		SocialType result = null;
		
		if (type != null) {
			try {
				result = SocialType.valueOf(type);
			} catch (Exception e) {
				Log.error("Cannot convert to SocialType: " + type, e);
			}
		}
		
		return result;
	}
	
	/**
	 * True stores the current time in milliseconds and false stores 0, so any nonzero value means
	 * consumable.
	 */
	public void setConsumable(boolean isConsumable) {
		setValue("isConsumable", isConsumable ? System.currentTimeMillis() : 0l);
	}
	
	/**
	 * Returns false whenever the item id is null, even if the transaction id is also null.
	 */
	public boolean isTransactionIdMatchingItemId() {
		String itemId = getItemId();
		return (itemId != null && itemId.equals(getTransactionId()));
	}
	
	/**
	 * Paid, ClaimedNotConsumed, CheckedOut and Illegal all count as not claimed.
	 */
	public boolean isClaimed() {
		TransactionState state = getTransactionState();
		
		if (state == null)
			return false;
		
		switch(state) {
		case Claimed:
		case ClaimedNotViewed:
		case ClaimedViewing:
		case DownloadAlready:
			return true;
		}
		
		return false;
	}

	public boolean isDownloadAlready() {
		if (getTransactionState() == null)
			return false;

		switch(getTransactionState()) {
		case DownloadAlready:
			return true;
		}

		return false;
	}

	/**
	 * Looks up the exact language key first, then "en". Returns null when there are no names or
	 * neither key is present.
	 */
	public String getLocalizedName(String language) {
		Map<String, String> names = getNames();
		
		if (names == null)
			return null;
		
		String name = names.get(language);
		
		return name == null ? names.get("en") : name;
	}
}
