/*
 * Uploads changes in the device's native address book to the server and then drives the native and
 * social roster syncs. setElvavoConnect stores weak references to the connection and its roster
 * and moves one shared listener onto that roster. onPerformSync collects changed and deleted
 * contacts, waits for a connection, and sends them in chunks of at most 200 entries, each next
 * chunk sent from the previous chunk's result callback. A main-thread countdown polls the
 * in-flight request counter, then finishSync saves the local changes and waits on the static
 * running flag, which roster events toggle. Failures set the pending flag, and delaySync pushes
 * the retry further back each time.
 */
package com.elvavo.account;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoRequest;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.connect.listener.IElvavoRosterListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.management.messages.MUMSSyncAddressBookRequest;
import com.elvavo.management.messages.dto.MUMSContactInAddressBook;
import com.elvavo.roster.ElvavoRosterSource;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.ElvavoStringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sync adapter that uploads changes of the native address book to the server
 * in chunks and then starts the native and social roster sync.
 */
public class ContactSyncAdapter extends AbstractThreadedSyncAdapter {

	static private final String DEBUG_TAG = ContactSyncAdapter.class.getSimpleName();
	
	/**
	 * Static running flag shared by every adapter instance and the roster listener; changed only
	 * through updateSyncAddressBookState, so the waits in finishSync are woken on every change.
	 */
	private static final AtomicBoolean sIsSyncAddressBookRunning = new AtomicBoolean(false);

	/**
	 * A single shared listener, so moving it between rosters in setElvavoConnect never leaves two
	 * copies driving the shared state.
	 */
	private static final RosterListener ROSTER_LISTENER = new RosterListener();
	
	/**
	 * Set whenever an upload step or roster sync fails or cannot start; cleared only at the start
	 * of onPerformSync, and read by finishSync to abort and by hasMissedImportJob.
	 */
	private static final AtomicBoolean CONTACT_SYNC_PENDING = new AtomicBoolean(false);
	
	/**
	 * Turns roster events into changes of the shared running flag: a full roster change marks a
	 * sync as running, while item or version changes mark it finished, and the version event also
	 * requests a retry.
	 */
	private static class RosterListener implements IElvavoRosterListener {
		@Override
		public void onRosterChanged(ElvavoRosterSource source) {
			updateSyncAddressBookState(true);
		}

		@Override
		public void onRosterItemChanged(ElvavoRosterSource source, String version, String oldVersion) {
			updateSyncAddressBookState(false);
		}

		@Override
		public void onRosterVersionChanged(ElvavoRosterSource source, int error) {
			updateSyncAddressBookState(false);
			CONTACT_SYNC_PENDING.set(true);
		}

		@Override
		public void onAddFriendRequest(String jid, ElvavoRoster.AddFriendRequestDirection direction, boolean isIncoming) {
			// Friend requests do not change the sync state.
		}
	}
	
	/**
	 * Weak references, so holding the connection and roster here does not keep them reachable;
	 * every reader checks for null.
	 */
	private static WeakReference<IElvavoConnect> sElvavoConnectRef = null;
	
	private static WeakReference<ElvavoRoster> sRegisteredRosterRef = null;
    
    /**
     * Counts countdown ticks across chained countdowns; once it reaches 80 the countdown stops
     * waiting for responses and finishes the sync.
     */
    private int tickCount = 0;
	
	/**
	 * Retry delay in milliseconds used by delaySync; grows by 10 s per failure and returns to 5 s
	 * after a full success.
	 */
	private int mRetrySyncInterval = 5 * 1000;	// Default retry syncing interval 5 sec
	/**
	 * Index of the chunk being sent, used only in log messages; reset by syncAddressBook.
	 */
	private int mSyncAddressChunkCount = 0;
	/**
	 * Kept true across runs until the server acknowledges a last chunk, so a requested clear
	 * survives a failed or postponed upload.
	 */
	private boolean mClearPreviousData = false;
	/**
	 * Number of chunk requests sent and not yet answered; the countdown keeps waiting while it is
	 * above zero.
	 */
	private volatile int mSentSyncAddressBookRequest = 0;

	public ContactSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	/**
	 * Each of these four helpers builds a per-package MIME item type; for package a.b this one
	 * gives vnd.android.cursor.item/vnd.a.b.call.
	 */
	public static String getMimeTypeForCall(Context context) {
		String accountPackage = context.getPackageName();
		return "vnd.android.cursor.item/vnd." + accountPackage + ".call";
	}
	
	public static String getMimeTypeForPaidCall(Context context) {
		String accountPackage = context.getPackageName();
		return "vnd.android.cursor.item/vnd." + accountPackage + ".callpaid";
	}
	
	public static String getMimeTypeForMessage(Context context) {
		String accountPackage = context.getPackageName();
		return "vnd.android.cursor.item/vnd." + accountPackage + ".message";
	}
	
	public static String getMimeTypeForProfile(Context context) {
		String accountPackage = context.getPackageName();
		return "vnd.android.cursor.item/vnd." + accountPackage + ".profile";
	}

	/**
	 * This method registers the current ElvavoConnect object to the sync adapter,
	 * so that it can perform syncing whenever needed.
	 */
	public synchronized static void setElvavoConnect(IElvavoConnect elvavoConnect) {
		// Must be called before a sync can upload; until then onPerformSync finds no connection
		// and schedules a retry.
		sElvavoConnectRef = new WeakReference<IElvavoConnect>(elvavoConnect);
		
		ElvavoRoster newElvavoRoster = elvavoConnect.getRoster();
		
		if (sRegisteredRosterRef != null) {
			ElvavoRoster oldElvavoRoster = sRegisteredRosterRef.get();
			// The listener is removed only from a different, still reachable roster, so
			// re-registering the same roster keeps it attached.
			if (oldElvavoRoster != null && newElvavoRoster != oldElvavoRoster) {
				oldElvavoRoster.removeRosterListener(ROSTER_LISTENER);
			}
		}
		sRegisteredRosterRef = new WeakReference<ElvavoRoster>(newElvavoRoster);
		
		newElvavoRoster.addRosterListener(ROSTER_LISTENER);
	}
	
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, final SyncResult syncResult) {
		
		long lastUpdatedTime = ElvavoDatabase.Contact.lastUpdateTime.getLongOrDefault(0);
		long now = System.currentTimeMillis();
		
		// The stored time is written at the end of every finishSync, so a new request within one
		// second of the last run is ignored; when nothing is stored the default 0 lets the first
		// sync through.
		if (now - lastUpdatedTime < 1000) {
			Log.w("Request to sync contact within a too short interval.");
			return;
		}
		
		// A forced clear is ORed into the field, so one request with this extra keeps clearing
		// until a last chunk is acknowledged.
		boolean isForceSync = extras.getBoolean("com.elvavo.account.ContactSyncAdapter.clearPrevious", false);
		mClearPreviousData = mClearPreviousData || isForceSync;
		
		Log.d(DEBUG_TAG, "onPerformSync: clearPreviousData:" + mClearPreviousData);
		
		if (sIsSyncAddressBookRunning.get()) {
			Log.e(DEBUG_TAG, "Another sync is already running. This shouldn't happen");
			return; 
		}
		
		// A new run starts with no failure recorded; every failure path below sets the flag again.
		CONTACT_SYNC_PENDING.set(false);
		
		try {		
			updateSyncAddressBookState(true);
			
			final Map<Long, MUMSContactInAddressBook> mumsContacts = Maps.newHashMap();
			final Set<Long> deletedEntries = Sets.newHashSet();
			final IElvavoConnect loaderConnect = sElvavoConnectRef == null ? null : sElvavoConnectRef.get();
			// The address book loader is passed only when the connection is the mass-market type;
			// otherwise the helper gets null.
			ManagedObjectContext nativeContactsObjectContext = NativeContactHelper.updatedChangedContacts(getContext(), deletedEntries, mumsContacts,
					loaderConnect instanceof ElvavoConnectMassMarket ? ((ElvavoConnectMassMarket) loaderConnect).getAddressBookLoader() : null, mClearPreviousData);
			
			// Rows for contacts the helper reported as deleted are removed from the local native
			// contact table.
			for (Long deletedId : deletedEntries) {
				Log.d(DEBUG_TAG, "removed Entry: " + deletedId);
				
				DBNativeContact nativeContact = ManagedObjectFactory.NativeContact.getNativeContact(deletedId);
				
				if (nativeContact != null) {
					nativeContact.delete();
				}
			}
					
			IElvavoConnect elvavoConnect = sElvavoConnectRef == null ? null : sElvavoConnectRef.get();
			if (elvavoConnect == null) {
				CONTACT_SYNC_PENDING.set(true);
				Log.i(DEBUG_TAG, "elvavoConnect null. Will retry later");
				updateSyncAddressBookState(false);
				delaySync(syncResult);
				return;
			}
			
			// With a user logged in, reconnect and poll every 500 ms; after the 21st sleep the
			// wait reaches 10500 ms, exceeds 10000, and the run is postponed.
			if (!elvavoConnect.isConnected()) {
				String user = ElvavoDatabase.User.getCurrentUser();
				
				if(TextUtils.isEmpty(user)) {
					Log.e("No valid user logged in. Abort sync address book.");
					updateSyncAddressBookState(false);
					return;
				}
				
				elvavoConnect.reconnect(true);
				int waitTime = 0;
				do {
					Log.d("Wait for XMPP connect as syncing contact");
					
					try {
						// Wait for xmpp reconnects
						Thread.sleep(500);
						waitTime += 500;
						
						if (waitTime > 10000) {
							CONTACT_SYNC_PENDING.set(true);
							Log.i(DEBUG_TAG, "elvavoConnect cannot connect. Will retry later");
							updateSyncAddressBookState(false);
							delaySync(syncResult);
							return;
						}
					} catch (InterruptedException e) {
						Log.e("Who interrupt me?! I'm waiting for XMPP.");
					}
					
				} while (!elvavoConnect.isConnected());
			}
					
			final ElvavoRoster elvavoRoster = elvavoConnect.getRoster();
	
			// Keep-alive stays on until finishSync's finally block or the catch below turns it
			// off.
			elvavoConnect.setKeepAlive(true);
			
			// Nothing changed and no clear requested, so no request is sent and the roster sync
			// starts at once.
			if (!mClearPreviousData && mumsContacts.values().isEmpty() && deletedEntries.isEmpty()) {
				Log.w(DEBUG_TAG, "Sync Complete (No Contacts need to sync). Starting roster now...");
				finishSync(syncResult, isForceSync, nativeContactsObjectContext, elvavoRoster, elvavoConnect);
			} else {
				Log.w(DEBUG_TAG, "sending SyncAddressBookRequest with clear:" + mClearPreviousData);
				syncAddressBook(mClearPreviousData, new ArrayList<MUMSContactInAddressBook>(mumsContacts.values()), deletedEntries);
					
				// Reset so each run gets the full 80 ticks of waiting for chunk responses.
				tickCount = 0;
				startCountdown(syncResult, isForceSync, nativeContactsObjectContext, elvavoRoster, elvavoConnect);
			}
		} catch(Exception e) {
			Log.e(DEBUG_TAG, e.toString());
			CONTACT_SYNC_PENDING.set(true);
			updateSyncAddressBookState(false);
			delaySync(syncResult);
			IElvavoConnect failedConnect = sElvavoConnectRef == null ? null : sElvavoConnectRef.get();
			if (failedConnect != null) {
				failedConnect.setKeepAlive(false);
			}
		}
	}
	
	/**
	 * The deleted list and then the updated list form one combined index, and start is a position
	 * in it; each call takes up to 200 entries from it, deleted entries first. For 250 deleted and
	 * 100 updated, the call at 0 sends 200 deletions and is not last; the call at 200 sends 50
	 * deletions and all 100 updates and is last.
	 */
	private int doSingleAddressBookChunk(boolean clearPreviousData, int start, final List<MUMSContactInAddressBook> updatedEntries, final List<Long> deletedEntries) {
		//send syncAddressBookRequest
		int deleteEntriesCount = 0;
		int updatedEntriesCount = 0;
		boolean isLastChunk = true;
		
		List<MUMSContactInAddressBook> realUpdateEntries = null;
		List<Long> realDeleteEntries = null;
		
		int maxSyncChunkQuota = 200;
		int itemsRemainingSize;
		int nextStart = start;
		
		// syncAddressBook always passes a non-null deleted list, so chunks started from there
		// always take this branch.
		if ((updatedEntries != null && updatedEntries.size() != 0) || deletedEntries != null) {
			if (deletedEntries != null) {
				if (nextStart >= deletedEntries.size()) {
					Log.d("Synced all deleted entry already.");
				} else {
					itemsRemainingSize = deletedEntries.size() - nextStart;
					// Last only if the remaining deletions fit the quota; the updated-entries step
					// below can change this.
					isLastChunk = (maxSyncChunkQuota >= itemsRemainingSize);
					deleteEntriesCount = isLastChunk ? itemsRemainingSize : maxSyncChunkQuota;
					realDeleteEntries = deletedEntries.subList(nextStart, nextStart + deleteEntriesCount);
					
					nextStart += deleteEntriesCount;
					maxSyncChunkQuota -= deleteEntriesCount;
				}
			}
						
			if (updatedEntries != null) {
				if (maxSyncChunkQuota <= 0) {
					Log.d("All sync quota used by delete entries already...");
					// No room for updates in this chunk, so it counts as last only if the
					// deletions end here and there are no updates.
					isLastChunk = isLastChunk && updatedEntries.isEmpty();
				} else {
					// Subtracting the deleted count turns the combined position into an index
					// within the updated list; in the 250/100 example the call at 200 ends
					// deletions at 250, giving 0.
					int updatedEntryNextStart = nextStart - (deletedEntries == null ? 0 : deletedEntries.size());
					/* this should never happened, only there for logic correctness */
					if (updatedEntryNextStart < 0) {
						Log.wtf("Some logic is wrong here!!!");
					} else {
						itemsRemainingSize = updatedEntries.size() - updatedEntryNextStart;
						// When both lists are empty and a clear is requested, this gives 0 entries
						// and a last chunk, so a request carrying only the clear flag is sent.
						isLastChunk = (updatedEntries.size() <= updatedEntryNextStart + maxSyncChunkQuota);
						updatedEntriesCount = isLastChunk ? itemsRemainingSize : maxSyncChunkQuota;
						realUpdateEntries = updatedEntries.subList(updatedEntryNextStart, updatedEntryNextStart + updatedEntriesCount);
						
						nextStart += updatedEntriesCount;
						maxSyncChunkQuota -= updatedEntriesCount;
					}
				}
			}
		} else {
			Log.d(DEBUG_TAG, "syncAddressBook stop - No updatedEntries and no deletedEntries.");
			return 1;
		}
		
		Log.d(DEBUG_TAG, String.format("Total updated record in Chunk %d = %d", mSyncAddressChunkCount, updatedEntriesCount));
		Log.d(DEBUG_TAG, String.format("Total deleted records in Chunk %d = %d", mSyncAddressChunkCount, deleteEntriesCount));
		Log.d(DEBUG_TAG, String.format("Total remaining sync chunk quota in Chunk %d = %d", mSyncAddressChunkCount, maxSyncChunkQuota));
		
		IElvavoConnect elvavoConnect = sElvavoConnectRef == null ? null : sElvavoConnectRef.get();
		
		final boolean isLastChunkFinal = isLastChunk;
		final int finalNextStart = nextStart;
		
		ElvavoChannel channel = elvavoConnect == null? null : elvavoConnect.getChannel();
		
		// Returns before building a request, without changing the in-flight counter or the pending
		// flag.
		if (channel == null || !channel.isConnected()) {
			Log.e(DEBUG_TAG, "Current connection is not a valid one");
			return ElvavoError.NOT_CONNECTED_SERVER.getCode();
		}

		MUMSSyncAddressBookRequest request = new MUMSSyncAddressBookRequest();
		String currentUser = ElvavoDatabase.User.getCurrentUser();
		// Username and carrier are both taken from the current user id, through parseName and
		// parseServer.
		request.setUsername(ElvavoStringUtils.parseName(currentUser));
		request.setCarrierName(ElvavoStringUtils.parseServer(currentUser));
		request.setDeviceId(elvavoConnect.getConfiguration().getUniqueIdentifier());
		request.setClearPreviousData(clearPreviousData);
		request.setApplicationKey(elvavoConnect.getConfiguration().getApplicationKey());
		
		// Empty sublists are left off the request so it carries only the parts that have entries.
		if (realUpdateEntries != null && realUpdateEntries.size() > 0) {
			request.setUpdatedEntries(realUpdateEntries);
		}
		
		if (realDeleteEntries != null && realDeleteEntries.size() > 0) {
			request.setDeletedEntries(realDeleteEntries);
		}
		
		ElvavoRequest elvavoRequest = new ElvavoRequest(request);
		
		int error = channel.sendIQ(elvavoRequest, new ElvavoIQCallback() {
			@Override
			public void onIQResultForId(String target, ElvavoIQ responseIQ) {
				// The next chunk is sent before this response is subtracted, so the counter stays
				// above zero between chunks: 1 after chunk one, 2 then 1 after its result, 0 after
				// the last result.
				if (!isLastChunkFinal) {
					mSyncAddressChunkCount++;
					doSingleAddressBookChunk(false, finalNextStart, updatedEntries, deletedEntries);
				} else {
					Log.d(DEBUG_TAG, "Sync Complete.");
					// The clear flag is reset only once the server has acknowledged the final
					// chunk.
					mClearPreviousData = false;
				}
				updateSentSyncRequest(-1);
			}
			
			@Override
			public void onIQError(ElvavoIQ responseIQ) {
				// After an error the counter falls and no further chunk is sent, so the countdown
				// ends and finishSync finds the pending flag set.
				Log.w(DEBUG_TAG, String.format("Error syncing chunk %d. ErrorCode:" + responseIQ.getPacketError().getErrorCode(), mSyncAddressChunkCount));
				CONTACT_SYNC_PENDING.set(true);
				updateSyncAddressBookState(false);
				updateSentSyncRequest(-1);
			}
		});
		
		// A failed send is not counted, so the countdown does not wait for it.
		if(error != ElvavoError.NO_ERROR.getCode()) {
			CONTACT_SYNC_PENDING.set(true);
			updateSyncAddressBookState(false);
		} else {
			updateSentSyncRequest(1);
			updateSyncAddressBookState(true);
		}
		
		return error;
	}
	
	/**
	 * Resets the chunk index and counter and copies the deleted ids into a list so chunks can take
	 * sublists of it by index.
	 */
	private int syncAddressBook(boolean clearPreviousData, final List<MUMSContactInAddressBook> updatedEntries, final Collection<Long> deletedEntries) {
		//send syncAddressBookRequest		
		mSyncAddressChunkCount = 0;
		updateSentSyncRequest(0);
		
		return doSingleAddressBookChunk(clearPreviousData, 0, updatedEntries, new ArrayList<Long>(deletedEntries));
	}
	
	/**
	 * Synchronized because IQ callbacks and the sync thread both change the counter; -1 records a
	 * response, 0 resets and 1 records a sent request.
	 */
	private synchronized void updateSentSyncRequest(int update) {
		switch(update) {
		case -1:
			mSentSyncAddressBookRequest--;
			break;
		case 0:
			mSentSyncAddressBookRequest = 0;
			break;
		case 1:
			mSentSyncAddressBookRequest++;
			break;
		default:
			Log.wtf("Undefined update code !! :" + update);
			break;
		}
	}
	
	/**
	 * Restarts itself every 3 seconds while requests are unanswered and fewer than 80 ticks have
	 * passed.
	 */
	private void startCountdown(final SyncResult syncResult, final boolean isForceSync, final ManagedObjectContext nativeContactsObjectContext, final ElvavoRoster elvavoRoster, final IElvavoConnect elvavoConnect) {
		Log.d(DEBUG_TAG, "startCountdown(...)");
		
		// Android does not let us create timer outside of main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
           @Override
           public void run() {
        	   new CountDownTimer(3000 /*3000 mSec*/, 1000 /*1000 mSec*/ ) {
                   @Override
                   public void onTick(long millisUntilFinished) {
                	   tickCount++;
                   }
               @Override
                   public void onFinish() {
                       if (mSentSyncAddressBookRequest > 0 && tickCount < 80) {
                    	   startCountdown(syncResult, isForceSync, nativeContactsObjectContext, elvavoRoster, elvavoConnect);
                       } else {
                    	   // finishSync blocks in waits, so it is handed to the executor instead
                    	   // of running on the main thread.
                    	   ElvavoServiceExecutor.submit(new Runnable() {
                    		   @Override
                    		   public void run() {
                    			   finishSync(syncResult, isForceSync, nativeContactsObjectContext, elvavoRoster, elvavoConnect);
                    		   }
                    	   });
                       }
               }
        	   }.start();
           }
        });
	}

	private void finishSync(SyncResult syncResult, boolean isForceSync, 
			ManagedObjectContext nativeContactsObjectContext,
			final ElvavoRoster elvavoRoster,
			final IElvavoConnect elvavoConnect) {
		
		Log.d(DEBUG_TAG, "finishSync(...)");
		
		try
		{
			// An upload step failed, so the local changes are not saved; the cached native
			// contacts are dropped and the run is retried later.
			if (CONTACT_SYNC_PENDING.get()) {
				Log.w("Something wrong during sync address book. End contact sync. Clear all native contact table cache");
				
				DBNativeContact.clearMemoryCache();
				delaySync(syncResult);
				return;
			}
			
			// Save changes due to the sync.
			long startTime = SystemClock.elapsedRealtime();
			// Local contact changes are saved only after the upload finished without a recorded
			// failure.
			nativeContactsObjectContext.save();
			Log.d("Save native contact update into database:" + (SystemClock.elapsedRealtime() - startTime));
			
			Log.d("Start native roster sync");
			elvavoRoster.refresh();
			
			// Now wait for roster sync to complete
			while (sIsSyncAddressBookRunning.get()) {
				try {
					synchronized (sIsSyncAddressBookRunning) {
						sIsSyncAddressBookRunning.wait(3 * 1000);							
					}
					
					Log.d("Syncing native address book...");
					
					if (!elvavoRoster.isSyncInProgress())
					{
                        Log.e("ContactSyncAdapter : What am I waiting for???!!! Stop waiting!");
                        break;
                    }
				} catch (InterruptedException e) {
					Log.e(DEBUG_TAG, e.toString());
				}
			}
			Log.d("Finished syncing native address book...");
			
			if (CONTACT_SYNC_PENDING.get()) {
				Log.d("Native roster sync failed. Retry the sync.");
				delaySync(syncResult);
				return;
			}
			
			// The social roster starts only when enabled, and then only on a forced sync or if no
			// social sync time is stored yet.
			if (elvavoRoster.isSocialRosterEnabled() && (isForceSync || ElvavoDatabase.Social.facebookSyncTime.getLongOrDefault(0) == 0L)) {
				elvavoRoster.startSocialRoster("facebook"); 
			}
				
			// Wait for social roster sync to complete
			while (sIsSyncAddressBookRunning.get()) {
				try {
					synchronized (sIsSyncAddressBookRunning) {
						sIsSyncAddressBookRunning.wait(3 * 1000);							
					}
					
					Log.d("Syncing social roster...");
					
					if (!elvavoRoster.isSyncInProgress())
                    {
                        Log.e("ContactSyncAdapter : What am I waiting for???!!! Stop waiting!");
                        break;
                    }
				} catch (InterruptedException e) {
					Log.e(DEBUG_TAG, e.toString());
				}
			}
			
			Log.d("Finished syncing social roster...");
		
			if (CONTACT_SYNC_PENDING.get()) {
				Log.d("Social roster sync failed. Retry the sync.");
				delaySync(syncResult);
				return;
			}
			
			// Only a complete run returns the retry delay to 5 s.
			resetDelaySyncInterval();
			
			Log.d("Successfully perform all sync");
		} finally {
			// Runs on every path, including the early returns above, so keep-alive is always
			// turned off and the throttle time always updated.
			if (elvavoConnect != null) {
				elvavoConnect.setKeepAlive(false);
			}
			
			saveLastUpdateTime();
				
			Log.d("Finished contact sync.");
		}
	}
	
	/**
	 * Setting and notifying under the same monitor wakes the waits in finishSync at once instead
	 * of after their 3-second timeout.
	 */
	private static void updateSyncAddressBookState(boolean isRunning) {
		synchronized (sIsSyncAddressBookRunning) {
			sIsSyncAddressBookRunning.set(isRunning);
			sIsSyncAddressBookRunning.notifyAll();
		}
	}
	
	/**
	 * Whether the last contact sync failed or was postponed and should be run again.
	 */
	public static boolean hasMissedImportJob() {
		return CONTACT_SYNC_PENDING.get();
	}
	
	/**
	 * Get the time in milliseconds that the contact database was syncronized.
	 */
	public static long getLastUpdateTime() {
		// Unlike onPerformSync, this falls back to the current time when nothing is stored.
		return ElvavoDatabase.Contact.lastUpdateTime.getLongOrDefault(System.currentTimeMillis());
	}
	
	/**
	 * Save the current time in milliseconds as the sync time for the contacts.
	 */
	private void saveLastUpdateTime() {
		ElvavoDatabase.Contact.lastUpdateTime.setLong(System.currentTimeMillis());
	}
	
	/**
	 * Determine if a sync is currently running.
	 */
	public static boolean isSyncActive(Account account) {
		// True if this adapter's flag is set or the platform reports a sync active for the account
		// on the contacts authority.
		return sIsSyncAddressBookRunning.get() || (account != null && ContentResolver.isSyncActive(account, ContactsContract.AUTHORITY));
	}
	
	private void delaySync(SyncResult syncResult) {
		// delayUntil is in seconds; delays go 5, 15, 25 … 295 and 305 seconds, after which the
		// interval is capped at 300000 ms, so every later retry waits 300 seconds.
		syncResult.delayUntil = System.currentTimeMillis() / 1000 + mRetrySyncInterval / 1000;
		
		if (mRetrySyncInterval < 5 * 60 * 1000) {
			mRetrySyncInterval += 10 * 1000;
		} else {
			mRetrySyncInterval = 5 * 60 * 1000;
		}
	}
	
	private void resetDelaySyncInterval() {
		mRetrySyncInterval = 5 * 1000;
	}
}
