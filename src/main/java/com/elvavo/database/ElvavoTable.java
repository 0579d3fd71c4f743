/*
 * Lists the tables exposed through the content provider. Each constant derives its URI, content
 * type and matcher code from its own name and ordinal. Each constant also keeps its own set of
 * change listeners, and add hands a managed object to all of them. isReady reports whether any
 * listener is registered, which ManagedObject.commit uses to decide whether to broadcast.
 */
package com.elvavo.database;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * An enum object that maps the content provider's table with elvavo's table, for easy manipulation
 * of the table in terms of providing URI, content-type etc.
 */
public enum ElvavoTable implements M800Table {
	Attribute,
	ChatMessage,
	ChatParticipant,
	ChatRoom,
	Country,
	ElvavoUser,
	NativeContact,
	Relationship,
	Setting,
	SocialContact,
	SocialContactView,
	SocialNetwork,
	SocialAlert,
	UserProfile,
	ElvavoUserView,
	ElvavoRateTable,
	MediaItem,
	BlockedUser,
	YouTubeHistory,
	YouKuHistory,
	iTunesHistory,
	SuggestedProfile,
	StoreTransaction,
	StoreTransactionCategory,
	StoreTransactionView,
	StoreItemPackage,
	StoreItemAsset,
	StorePackageAssetRelationship,
	StorePackageAssetView,
	SmsMessage,
	Call,
	CallHistory,
	CallView,
	ElvavoCallHistoryColumn,
	AdditionalIdentity,
	ShatelRateTable,
	ShatelChargingRate,
	ShatelChargingRateInfo,
	ShatelExchangeRate,
	ShatelExchangeRateInfo,
	ProcessingPurchaseTask,
	ChatParticipantView,
	ChatMessageView,
	ChatRoomView,
	AddFriendRequest,
	UserIdentity,
	CallItem,
	ContactMessage,
	BroadcastMessage,
	BroadcastOwningMessageRelationship,
	BroadcastRecipientRelationship;

	private final static String TAG = ElvavoTable.class.getSimpleName();
	/**
	 * Each constant has its own set. Because it is a HashSet, registering the same listener twice
	 * returns false and keeps one entry.
	 */
	private final Set<ManagedObjectContext.ManagedObjectListener> mListeners = new HashSet<ManagedObjectContext.ManagedObjectListener>();

	public Uri getContentUri() {
		return Uri.parse("content://com.elvavo.database/" + getTableName());
	}

	@Override
	public Uri getUriForId(long id) {
		// Appends the id as a last path segment, e.g. id 5 on ChatRoom gives .../ChatRoom/5.
		return ContentUris.withAppendedId(getContentUri(), id);
	}

	@Override
	public String getTableName() {
		return name();
	}

	public String getPath() {
		return getTableName();
	}

	public int getCode() {
		// Codes are the ordinal doubled: Attribute 0, ChatMessage 2, ChatParticipant 4, so every
		// code is even. Reordering or inserting constants shifts every later code.
		return this.ordinal() * 2;
	}

	public String getContentType() {
		// For example, ChatRoom gives "vnd.android.cursor.dir/ChatRooms".
		return "vnd.android.cursor.dir/" + getPath() + "s";
	}

	@Override
	public boolean registerListener(ManagedObjectContext.ManagedObjectListener listener) {
		return mListeners.add(listener);
	}

	@Override
	public boolean unregisterListener(ManagedObjectContext.ManagedObjectListener listener) {
		return mListeners.remove(listener);
	}

	/**
	 * Notifies all registered listeners of the given managed object.
	 */
	@Override
	public void add(ManagedObject object) {
		// Called from ManagedObjectBroadcaster on its executor thread, so onChanged runs there
		// rather than on the committing thread.
		for (ManagedObjectContext.ManagedObjectListener listener : mListeners) {
			listener.onChanged(object);
		}
	}

	@Override
	public boolean isReady() {
		// True only while at least one listener is registered.
		return !mListeners.isEmpty();
	}

	@Override
	public ManagedObject fromCursor(Cursor cursor, Object projections) {
		return ManagedObjectFactory.fetchObjectOfTable(this, cursor, projections);
	}
}
