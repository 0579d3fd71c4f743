/*
 * Tracks a list of JIDs and fetches each one's last-seen date and state from the presence storage,
 * one query at a time. add() registers a JID, and setEnable(true) queries every tracked JID and
 * registers a presence listener. After that, each presence change from a tracked JID triggers a
 * fresh query. updateLastSeen() hops to the main looper and either starts an UpdateLastSeenTask or
 * queues the JID. On success the task caches the result in a static table shared by all instances,
 * notifies the callback and starts the next queued JID; on failure it retries the same JID.
 */
package com.elvavo.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.connect.ElvavoPresenceManager;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.listener.IElvavoPresenceListener;
import com.elvavo.roster.ElvavoPresenceStorage;
import com.elvavo.type.ElvavoError;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class LastSeenListener {
	private static String DEBUG_TAG = LastSeenListener.class.getSimpleName();

	private Context mContext = null;
	private List<String> mTargetJids = null;
	private Callback mCallback = null;
	/**
	 * Set in onPreExecute and cleared in onPostExecute; it is only read and written on the main
	 * thread, which keeps at most one query running.
	 */
	private boolean mUpdateLastSeenTaskRunning = false;
	/**
	 * JIDs waiting for the running task, without duplicates; the head is taken only after a
	 * successful query.
	 */
	private List<String> updateLastSeenQueue = null;
	
	public LastSeenListener (Context context) {
		super();
		this.mContext = context;
		this.mTargetJids = new ArrayList<String>();
		this.updateLastSeenQueue = new ArrayList<String>();
	}
	
	public void setCallback (Callback callback) {
		this.mCallback = callback;
	}
	
	public int getNumberOfTrackee () {
		return this.mTargetJids.size();
	}
	
	public int getNumberOfPendingQuery () {
		return this.updateLastSeenQueue.size();
	}
	
	public String[] getTrackeeJids () {
		return this.mTargetJids.toArray(new String[this.mTargetJids.size()]);
	}
	
	private ElvavoPresenceStorage elvavoPresenceStorage = null;
	/**
	 * Lazily fetches the storage; if getInstance throws, the error is logged and null is returned,
	 * and since null is not cached, later calls try again.
	 */
	private ElvavoPresenceStorage getElvavoPresenceStorage () {
		if (this.elvavoPresenceStorage == null) {
			ElvavoConnectImpl elvavoConnect = null;
			try {
				elvavoConnect = ElvavoConnectImpl.getInstance();
			}
			catch (Exception e) {
				Log.e(DEBUG_TAG, e.toString(), e);
			}
			
			if (elvavoConnect != null) {
				elvavoPresenceStorage = elvavoConnect.getPresenceStorage();
			}
		}
		return elvavoPresenceStorage;
	}
	
	public void add (String jid) {
		// Empty or already-tracked JIDs are ignored; a new JID is queried now only when enabled,
		// otherwise its query waits for setEnable(true).
		if (!TextUtils.isEmpty(jid) && !this.mTargetJids.contains(jid)) {
			this.mTargetJids.add(jid);
			if (this.isEnabled()) {
				this.updateLastSeen(jid);
			}
		}
	}
	
	private ElvavoPresenceListener elvavoPresenceListener = null;
	/**
	 * The listener field doubles as the enabled flag, so registering or removing it is what
	 * switches isEnabled(); result is only logged, never returned.
	 */
	public void setEnable (boolean enable) {
		boolean result = false;
		if (this.mContext != null) {
			if (enable) {			
				if (!this.isEnabled()) {
					ElvavoPresenceStorage presenceStorage = this.getElvavoPresenceStorage();
					// If the storage cannot be obtained the listener stays disabled and nothing is
					// queried.
					if (presenceStorage != null) {
						//initialize
						for (String jid : this.mTargetJids) {
							// Each call posts a runnable; the first one starts a task, and because
							// onPreExecute sets the running flag synchronously, the others land in
							// the queue.
							this.updateLastSeen(jid);
						}
						//add listener
						elvavoPresenceListener = new ElvavoPresenceListener();
						presenceStorage.addPresenceListener(elvavoPresenceListener);
						result = true;					
					}
					else {
						result = false;
					}
				}
				else {
					result = true;
				}
			}
			else {
				if (this.isEnabled()) {
					ElvavoPresenceStorage presenceStorage = this.getElvavoPresenceStorage();
					if (presenceStorage != null) {
						//remove listener
						presenceStorage.removePresenceListener(this.elvavoPresenceListener);
						this.elvavoPresenceListener = null;
						result = true;
					}
					else {
						result = false;
					}
				}
				else {
					result = true;
				}
			}		
		}
		else {
			result = false;
		}
		
		Log.i(DEBUG_TAG, "setEnable " + enable + " ,result:" + result);
		
	}
	
	public boolean isEnabled () {
		return this.elvavoPresenceListener != null;
	}
    
    public static class LastSeenInfo {
    	private String mJid = null;
    	private Date mDate = null;
    	private ElvavoPresenceManager.LastSeenCallback.LastSeenState mState = null;
    	/**
    	 * Creation time of this info in epoch milliseconds.
    	 */
    	private long lastUpdateTime;
    	
    	public LastSeenInfo (String jid, Date date, ElvavoPresenceManager.LastSeenCallback.LastSeenState state) {
    		this.mJid = jid;
    		this.mDate = date;
    		this.mState = state;
    		this.lastUpdateTime = System.currentTimeMillis();
    	}


		public String getJid() {
			return mJid;
		}


		public Date getDate() {
			return mDate;
		}


		public ElvavoPresenceManager.LastSeenCallback.LastSeenState getState() {
			return mState;
		}
    	
    }
	
	/**
	 * Reads the static cache, so it sees results fetched by any instance; returns null for an
	 * empty JID or a JID never fetched successfully.
	 */
	public static LastSeenInfo getLastKnownLastSeen (String jid) {
		LastSeenInfo lastSeenInfo = null;
		if (!TextUtils.isEmpty(jid)) {
			if (cachedLastSeenInfoHashtable.containsKey(jid)) {
				lastSeenInfo = cachedLastSeenInfoHashtable.get(jid);
			}
		}
		return lastSeenInfo;
	}
    
    public static interface Callback {
    	public void onLastSeenUpdated (LastSeenInfo lastSeenInfo);
    }
        
    /**
     * Entries are replaced per JID on each success and never removed by this class.
     */
    private static Hashtable<String, LastSeenInfo> cachedLastSeenInfoHashtable = new Hashtable<String, LastSeenInfo>();
    private class UpdateLastSeenTask extends AsyncTask<Void, Void, Boolean> implements ElvavoPresenceManager.LastSeenCallback {
    	private String mJid = null;
    	/**
    	 * Volatile so the polling loop in doInBackground sees the write made by onLastSeen, which
    	 * runs on whichever thread the presence storage calls back on.
    	 */
    	private volatile boolean mQueryDone = false;
    	private Date mLastSeenDate = null;
        private LastSeenState mLastSeenState = null;
    	
    	public UpdateLastSeenTask (String jid) {
    		super();
    		this.mJid = jid;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		mUpdateLastSeenTaskRunning = true;
    	}
    	
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			if (!TextUtils.isEmpty(this.mJid)) {
				ElvavoConnectImpl elvavoConnect = null;
				try {
					elvavoConnect = ElvavoConnectImpl.getInstance();
				}
				catch (Exception e) {
					com.elvavo.Log.e(DEBUG_TAG, e.toString(), e);
				}
				
				if (elvavoConnect != null) {
					if (elvavoConnect.isConnected()) {
						ElvavoPresenceStorage mElvavoPresenceStorage = elvavoConnect.getPresenceStorage();
						if (mElvavoPresenceStorage != null) {							
							Log.i(DEBUG_TAG, "Query " + this.mJid + " Last Seen");
							int resultValue = mElvavoPresenceStorage.queryLastSeen(mJid, this, true);
							// Any code other than NO_ERROR leaves result false and takes the retry
							// path below.
							if (resultValue == ElvavoError.NO_ERROR.getCode()) {
								// Blocks this background thread, checking once a second, until
								// onLastSeen() flags the reply or the connection is lost.
								while (!this.mQueryDone && elvavoConnect.isConnected()) {
									try {
										Thread.sleep(1000);
									}
									catch (Exception sleepE) {
										com.elvavo.Log.e(DEBUG_TAG, sleepE.toString(), sleepE);
									}
								}
								// Both values must be set; if the connection drops before a reply,
								// or the reply lacks a date or state, the query counts as failed.
								if (this.mLastSeenDate != null && this.mLastSeenState != null) {
									result = true;
								}
								else {
									result = false;
								}
							}
						}
						else {
							Log.i(DEBUG_TAG, "ElvavoPresenceStorage is null !?");
						}
						
					}
					else {
						Log.i(DEBUG_TAG, "Cannnot connect to Service");
					}
				}
			}
			
			// The 10 s sleep stays on the background thread, so the retry started in onPostExecute
			// comes at most about once per 10 s for a failing JID.
			if (!result) {
				//Request last seen fail			
				Log.i(DEBUG_TAG, "Request user last seen failed. Try again later");
				try {					
					Thread.sleep(10*1000);//sleep 10s
				}
				catch (Exception e) {
					com.elvavo.Log.e(DEBUG_TAG, e.toString(), e);
				}					
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// When disabled the result is discarded: nothing is cached, the callback is not called
			// and the queue is not advanced.
			if (isEnabled()) {
				if (result) {
					LastSeenInfo lastSeenInfo = new LastSeenInfo(this.mJid, this.mLastSeenDate, this.mLastSeenState);
					cachedLastSeenInfoHashtable.put(this.mJid, lastSeenInfo);
					if (mCallback != null) {
						mCallback.onLastSeenUpdated(lastSeenInfo);
					}
					mUpdateLastSeenTaskRunning = false;
					if (updateLastSeenQueue.size() > 0) {
						// The queue is served first in, first out, one JID per successful query.
						updateLastSeen(updateLastSeenQueue.remove(0));
					}
				}
				else {
					mUpdateLastSeenTaskRunning = false;
					// A failure re-queries the same JID, so queued JIDs wait until it succeeds or
					// the listener is disabled.
					updateLastSeen(this.mJid);
				}
			}
			else {
				mUpdateLastSeenTaskRunning = false;
			}
		}

		@Override
		public void onLastSeen(Date date, LastSeenState state) {
			Log.i(DEBUG_TAG, "lastSeen jid:" + mJid + " date:" + ((date != null) ? date.getTime() : "x") + " state:" + ((state != null) ? state.name() : "x"));
			// A null date leaves the fields unset but still ends the polling loop, so the task
			// reports failure.
			if (date != null) {
				this.mLastSeenDate = date;
				this.mLastSeenState = state;
			}
			else {
				Log.e(DEBUG_TAG, "Got a null data from lastSeen!");
			}
			this.mQueryDone = true;
		}
    	
    }
    
    private void updateLastSeen (final String jid) {
    	if (this.mContext != null && !TextUtils.isEmpty(jid)) {
	    	// Posting to the main looper keeps the running flag and queue on one thread and starts
	    	// each AsyncTask from the main thread.
	    	final Handler handler = new Handler(this.mContext.getMainLooper()); 
	    	handler.post(new Runnable() {				
				@Override
				public void run() {
					if (!mUpdateLastSeenTaskRunning) {	    				
						// On Honeycomb and later, execute() uses the serial executor, so the
						// thread pool keeps this long-blocking task from holding up other
						// AsyncTasks.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new UpdateLastSeenTask(jid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						else {
							new UpdateLastSeenTask(jid).execute();
						}					    					
					}
					else {
						// Duplicate JIDs are not queued again, though the JID of the running task
						// itself can still be added.
						if (!updateLastSeenQueue.contains(jid)) {
							updateLastSeenQueue.add(jid);
						}					
					}
				}
			});	
    	}    	    	
	}
    
    private class ElvavoPresenceListener implements IElvavoPresenceListener {

		@Override
		public void onPresenceChanged(ElvavoPresence presence) {
			// Matches on the sender's bare address from parseBareAddress, so only presences from
			// tracked JIDs trigger a query.
			String fromJid = ElvavoStringUtils.parseBareAddress(presence.getFrom());
			if (mTargetJids.contains(fromJid)) {
				updateLastSeen(fromJid);
			}
		}
    	
    }
}
