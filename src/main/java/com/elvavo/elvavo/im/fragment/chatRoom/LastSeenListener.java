/*
 * Tracks when users were last seen, keeping results in a cache shared by all instances and
 * querying them one by one on a single background thread created on first use. queueUpdate skips
 * JIDs already waiting in pendingQueue and submits an UpdateLastSeenTask. The task asks the
 * connection's presence storage, polls until an answer arrives, caches the newer result and hands
 * it to the Callback on the main thread. Watched JIDs are queried when added while enabled, on
 * each successful enable, and whenever a presence from one of them arrives.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoPresenceManager;
import com.elvavo.connect.listener.IElvavoPresenceListener;
import com.elvavo.roster.ElvavoPresenceStorage;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LastSeenListener {
	private static String TAG = "LastSeenListener";

	public interface Callback {
		void onLastSeen(LastSeenInfo info);
	}

	/**
	 * When two entries exist for one JID, the cache keeps the one created later.
	 */
	public static class LastSeenInfo {
		private String jid;
		private Date date;
		private ElvavoPresenceManager.LastSeenCallback.LastSeenState state;
		private long timestamp;

		public LastSeenInfo(String jid, Date date, ElvavoPresenceManager.LastSeenCallback.LastSeenState state) {
			this.jid = jid;
			this.date = date;
			this.state = state;

			// this is the time when the object is created.
			timestamp = System.currentTimeMillis();
		}

		public String getJid() {
			return jid;
		}

		public Date getDate() {
			return date;
		}

		public ElvavoPresenceManager.LastSeenCallback.LastSeenState getState() {
			return state;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}

	/**
	 * Acts as its own presence callback. done and info are volatile so the polling loop sees what
	 * onLastSeen sets.
	 */
	private class UpdateLastSeenTask implements ElvavoPresenceManager.LastSeenCallback, Runnable {
		private String jid;
		private boolean forceQuery;

		private volatile boolean done = false;
		private volatile LastSeenInfo info = null;

		public UpdateLastSeenTask(String jid, boolean forceQuery) {
			this.jid = jid;
			this.forceQuery = forceQuery;
		}

		@Override
		public void run() {
			// Leaving pendingQueue when the run starts lets the same JID be queued again while
			// this query is still running.
			if (pendingQueue.contains(jid)) {
				pendingQueue.remove(jid);
			}

			boolean success = queryLastSeen();
			// A retry is scheduled only when a non-empty JID failed all attempts.
			boolean retry = !success && !TextUtils.isEmpty(jid);

			if (success) {
				LastSeenInfo temp = null;
				if (lastSeenCache.containsKey(jid)) {
					temp = lastSeenCache.get(jid);
				}

				// we will use the latest response to cache list.
				if (temp == null || temp.getTimestamp() <= info.getTimestamp()) {
					temp = info;
				}

				lastSeenCache.put(jid, temp);

				if (callback != null) {
					final LastSeenInfo lastSeen = temp;
					// The callback runs on the main looper, not on the executor thread.
					new Handler(context.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							callback.onLastSeen(lastSeen);
						}
					});
				}
			}

			// The failed JID is queued again without forcing as long as the listener is enabled,
			// so an unanswered JID keeps cycling through rounds of up to 3 attempts.
			if (isEnabled() && retry) {
				queueUpdate(jid, false);
			}
		}

		/**
		 * Makes up to 3 attempts. Each waits in 100 ms steps until onLastSeen sets done or the
		 * connection drops, and a 10 second pause follows each failed attempt except the last. A
		 * JID that never answers therefore holds the single thread for at least 20 seconds per
		 * round.
		 */
		private boolean queryLastSeen() {
			if (!TextUtils.isEmpty(jid)) {
				int count = 0;

				do {
					++count;
					done = false;
					if (connect != null && connect.isConnected()) {
						ElvavoPresenceStorage ms = connect
								.getPresenceStorage();
						if (ms != null) {
							Log.info(TAG, "Query " + jid + " Last Seen");
							if (ms.queryLastSeen(jid, this,
									forceQuery) == ElvavoError.NO_ERROR.getCode()) {
								// wait for the last seen callback or the connection loss
								while (!done && connect.isConnected()) {
									try {
										Thread.sleep(100);
									} catch (Exception e) {
										Log.error(TAG, e.toString(), e);
									}
								}
							}
						} else {
							Log.info(TAG, "ElvavoPresenceStorage is null !?");
						}
					} else {
						Log.info(TAG, "Cannnot connect to Service");
					}

					if (info == null && count < 3) {
						try {
							Thread.sleep(10000) ;
						} catch (Exception e) {
							Log.error(TAG, e.toString(), e);
						}
					}
				} while (info == null && count < 3);
			}

			return info != null;
		}

		@Override
		public void onLastSeen(Date date, ElvavoPresenceManager.LastSeenCallback.LastSeenState state) {
			Log.info(TAG, "lastSeen jid:" + jid + " date:"
					+ (date != null ? date.getTime() : "x") + " state:"
					+ (state != null ? state.name() : "x"));

			// A null date leaves info null, so the attempt counts as failed even though done ends
			// the wait.
			if (date != null) {
				info = new LastSeenInfo(jid, date, state);
			} else {
				Log.error(TAG, "Got a null data from lastSeen!");
			}

			done = true;
		}
	}

	private class ElvavoPresenceListener implements IElvavoPresenceListener {
		@Override
		public void onPresenceChanged(ElvavoPresence presence) {
			String sender = ElvavoStringUtils.parseBareAddress(presence.getFrom());
			// A presence from a watched JID forces a fresh query instead of a cached answer.
			if (watchedJids.contains(sender)) {
				queueUpdate(sender, true);
			}
		}
	}

	/**
	 * Static, so every instance reads and fills the same entries.
	 */
	private static Hashtable<String, LastSeenInfo> lastSeenCache = new Hashtable<String, LastSeenInfo>();
	/**
	 * Created lazily under the class lock in queueUpdate and shared by all instances, so every
	 * query runs in sequence.
	 */
	private static ExecutorService executor;

	protected Context context;
	protected IElvavoConnect connect;
	private List<String> watchedJids;
	private ElvavoPresenceStorage presenceStorage = null;
	private ElvavoPresenceListener presenceListener = null;
	private Queue<String> pendingQueue;

	private Callback callback;

	public LastSeenListener(Context context, IElvavoConnect connect) {
		this.context = context;
		this.connect = connect;

		watchedJids = new ArrayList<String>();
		pendingQueue = new ConcurrentLinkedQueue<String>();
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public int getWatchedCount() {
		return watchedJids.size();
	}

	public int getPendingCount() {
		return pendingQueue.size();
	}

	public String[] getWatchedJids() {
		return watchedJids.toArray(new String[watchedJids.size()]);
	}

	/**
	 * Caches the storage after the first non-null lookup.
	 */
	private ElvavoPresenceStorage getPresenceStorage() {
		if (presenceStorage == null && connect != null) {
			presenceStorage = connect.getPresenceStorage();
		}
		return presenceStorage;
	}

	public void addWatchedJid(String jid) {
		if (!TextUtils.isEmpty(jid) && !watchedJids.contains(jid)) {
			watchedJids.add(jid);

			if (isEnabled()) {
				queueUpdate(jid, true);
			}
		}
	}

	/**
	 * Enabling registers the presence listener and re-queries watched JIDs only when presence
	 * storage is available. The result is only logged.
	 */
	public void setEnabled(boolean isEnable) {
		boolean result = false;

		if (context != null) {
			if (isEnable) {
				if (!isEnabled()) {
					ElvavoPresenceStorage presenceStorage = getPresenceStorage();
					if (presenceStorage != null) {
						refreshAll(false);
						presenceListener = new ElvavoPresenceListener();
						presenceStorage.addPresenceListener(presenceListener);
						result = true;
					}
				} else {
					result = true;
				}
			} else {
				if (isEnabled()) {
					ElvavoPresenceStorage presenceStorage = getPresenceStorage();
					if (presenceStorage != null) {
						presenceStorage.removePresenceListener(presenceListener);
						presenceListener = null;
						result = true;
					}
				} else {
					result = true;
				}
			}
		}

		Log.info(TAG, "setEnable " + isEnable + " ,result:" + result);
	}

	public boolean isEnabled() {
		return presenceListener != null;
	}

	/**
	 * Returns null for an empty or uncached JID and never starts a query.
	 */
	public static LastSeenInfo getLastSeenInfo(String jid) {
		return (!TextUtils.isEmpty(jid)) && lastSeenCache.containsKey(jid) ? lastSeenCache
				.get(jid) : null;
	}

	public void refreshAll(boolean forceQuery) {
		for (String e : watchedJids) {
			queueUpdate(e, forceQuery);
		}
	}

	/**
	 * Needs a context and a non-empty JID. A JID already waiting in this instance's pendingQueue
	 * is not submitted twice.
	 */
	public void queueUpdate(String jid, boolean forceQuery) {
		if (context != null && !TextUtils.isEmpty(jid)) {
			synchronized (LastSeenListener.class) {
				if (executor == null) {
					executor = Executors.newSingleThreadExecutor();
				}
			}

			if (!pendingQueue.contains(jid)) {
				pendingQueue.add(jid);
				executor.submit(new UpdateLastSeenTask(jid, forceQuery));
			}
		}
	}
}
