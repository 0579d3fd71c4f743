/*
 * Keeps a contact roster in step with the server over a chat connection: it sends version-tagged
 * roster queries for the native roster and for a Facebook-based social roster, and it processes
 * incoming roster pushes and block-list packets. Pushes arrive through the packet listener
 * returned by getRosterListener and are handled on a background executor, which writes contacts,
 * add-friend requests, profiles and the stored roster version through a managed object context.
 * Two atomic flags mark a native or social query as in progress; notifyQueryStarted sets them, and
 * notifyQueryFailed or notifyQueryFinished clears them. Listeners are held weakly and told about
 * start, failure, completion and friend-request changes.
 */
package com.elvavo.roster;

import android.text.TextUtils;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoBlockIQ;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.channel.packet.ElvavoPacketType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.connect.listener.IElvavoRosterListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBAddFriendRequest;
import com.elvavo.database.DBBlockedUser;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.SocialUserType;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.UserProfileManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class ElvavoRosterImpl implements ElvavoRoster {

	private static final String logTag = ElvavoRosterImpl.class.getSimpleName();
	/**
	 * Concurrent set of weak references, so listeners can be added or removed while another thread
	 * iterates, and listeners the caller drops are garbage collected without an explicit remove.
	 */
	private final Set<WeakReference<IElvavoRosterListener>> listeners = Sets.newConcurrentHashSet();
	private final IElvavoConnect connection;
	private final boolean rosterDisabled;
	private final RosterListener rosterListener;
	private ElvavoRosterStorage storage;
	private SubscriptionMode subscriptionMode = defaultSubscriptionMode;
	/**
	 * Set when a query for that source starts and cleared on failure or finish; refresh and
	 * startSocialRoster refuse a second query while it is true.
	 */
	private AtomicBoolean nativeQueryOngoing = new AtomicBoolean(false);
	private AtomicBoolean socialQueryOngoing = new AtomicBoolean(false);
	/**
	 * Gates social roster pushes: while false, ProcessRosterPushTask ignores any packet whose
	 * source is "social" and reports it as finished with the version unchanged.
	 */
	private AtomicBoolean socialRosterEnabled = new AtomicBoolean(false);

	public ElvavoRosterImpl(IElvavoConnect connection, boolean disableRoster) {
		this.connection = connection;
		this.rosterDisabled = disableRoster;
		this.rosterListener = new RosterListener();
		this.storage = new ElvavoRosterStorage();
	}

	public RosterListener getRosterListener() {
		return rosterListener;
	}

	synchronized SubscriptionMode getSubscriptionMode() {
		return subscriptionMode;
	}

	/**
	 * Copies the live referents into a fresh set, so callbacks run on a snapshot rather than on
	 * the shared set; cleared references are skipped here, not removed.
	 */
	private Collection<IElvavoRosterListener> getActiveListeners() {
		Set<IElvavoRosterListener> activeListeners = Sets.newHashSet();
		for (WeakReference<IElvavoRosterListener> weakRef : listeners) {
			IElvavoRosterListener listener = weakRef.get();
			if (listener != null) {
				activeListeners.add(listener);
			}
		}
		return activeListeners;
	}

	@Override
	public void setAutoAcceptFriends(boolean autoAccept) {
		// Turning this off clears the stored Facebook data only on a true-to-false transition;
		// compareAndSet makes repeated false calls, or a call before any true, do nothing.
		if (autoAccept == false) {
			if (socialRosterEnabled.compareAndSet(true, false)) {
				// clear social roster data
				DBSocialContact.hasListeners();
				ElvavoDatabase.Social.clearFacebookData();

			}
		} else {
			socialRosterEnabled.set(true);
		}
	}

	// ----------------------------------------------------------- //
	/*  Listeners interface */
	// ----------------------------------------------------------- //

	@Override
	public void addRosterListener(IElvavoRosterListener listener) {
		if (listener == null) return;
		// Duplicates are detected by equals on the referent, so the same listener is held only
		// once however often it is added.
		boolean add = true;
		for (WeakReference<IElvavoRosterListener> weakRef : listeners) {
			if (listener.equals(weakRef.get())) {
				add = false;
				break;
			}
		}
		if (add) {
			listeners.add(new WeakReference<IElvavoRosterListener>(listener));
		}
	}

	@Override
	public void removeRosterListener(IElvavoRosterListener listener) {
		if (listener == null) return;
		// Cleared references met before the match are purged as well. The loop stops at the match,
		// so cleared references after it stay in the set.
		Set<WeakReference> toRemove = Sets.newHashSet();
		for (WeakReference<IElvavoRosterListener> weakRef : listeners) {
			if (weakRef.get() == null) {
				toRemove.add(weakRef);
			} else if (listener.equals(weakRef.get())) {
				toRemove.add(weakRef);
				break;
			}
		}
		for (WeakReference weakRef : toRemove) {
			listeners.remove(weakRef);
		}
	}

	@Override
	public void refresh() {
		if (rosterDisabled) {
			Log.error(logTag, "<queryRoster> Roster is disabled!");
			return;
		}

		Log.debug(logTag, "<queryRoster> Try to query native roster...");

		// Refuses to start while a native query is marked as in progress; the flag is set inside
		// notifyQueryStarted.
		if (nativeQueryOngoing.get()) {
			Log.error(logTag, "<queryRoster> There is a roster query ongoing");
			return;
		}

		ElvavoChannel channel = connection.getChannel();
		// Starts as UNKNOWN so that if anything before sendIQ throws, the finally block still
		// reports a failure with that code.
		int error = ElvavoError.UNKNOWN.getCode();

		if (channel == null || !channel.isConnected()) {
			Log.error(logTag, "<queryRoster> Connection is not valid, stop query roster!");
			error = ElvavoError.NOT_CONNECTED_SERVER.getCode();
			notifyQueryFailed(ElvavoRosterSource.NATIVE, error);
			return;
		}

		try {
			Log.debug(logTag, "<queryRoster> Try to send query native roster request");
			notifyQueryStarted(ElvavoRosterSource.NATIVE);

			ElvavoRosterPacket packet = new ElvavoRosterPacket();
			// Sends the stored roster version, or "0" when none is stored, so the server can
			// answer relative to what is already held.
			packet.setVersion(ElvavoDatabase.Contact.rosterVersion.getStringOrDefault("0"));

			error = channel.sendIQ(packet, new QueryRosterCallback(ElvavoRosterSource.NATIVE, packet));
		} finally {
			// sendIQ returns NO_ERROR on success; any other code, or the UNKNOWN left by an
			// exception, clears the native flag and tells listeners about the failure.
			if (error != ElvavoError.NO_ERROR.getCode()) {
				notifyQueryFailed(ElvavoRosterSource.NATIVE, error);
			}
		}
	}

	@Override
	public boolean isSyncInProgress() {
		return nativeQueryOngoing.get() || socialQueryOngoing.get();
	}

	@Override
	public boolean isSocialRosterEnabled() {
		// Depends on a stored Facebook id and on the roster not being disabled, not on the
		// socialRosterEnabled flag.
		return !rosterDisabled && !Strings.isNullOrEmpty(ElvavoDatabase.Social.facebookId.getString());
	}

	@Override
	public void startSocialRoster(final String social) {
		if (rosterDisabled) {
			Log.error(logTag, "<querySocialRoster> Roster is disabled!");
			return;
		}

		if (socialQueryOngoing.get()) {
			Log.error(logTag, "<querySocialRoster> There is a roster query ongoing");
			return;
		}

		try {
			Log.debug(logTag, "<querySocialRoster> Try to start query social roster type: " + social);
			// Any exception from the send, such as a null social name, is logged here after the
			// finally block in sendSocialRosterQuery has already reported the failure.
			sendSocialRosterQuery(connection.getChannel(), social);
		} catch (Exception e) {
			Log.error(logTag, "Failed to query social roster", e);
		}

	}

	/**
	 * Returns the sendIQ result or an error code. Each early exit notifies a SOCIAL failure first:
	 * NOT_CONNECTED_SERVER without a live channel, or ILLEGAL_STATE without a stored Facebook id.
	 */
	private synchronized int sendSocialRosterQuery(ElvavoChannel channel, final String social) {
		int error = ElvavoError.UNKNOWN.getCode();

		if (channel == null || !channel.isConnected()) {
			Log.error(logTag, "<querySocialRoster> Connection is not valid, stop social roster query!");
			error = ElvavoError.NOT_CONNECTED_SERVER.getCode();
			notifyQueryFailed(ElvavoRosterSource.SOCIAL, error);
			return error;
		}

		if (Strings.isNullOrEmpty(ElvavoDatabase.Social.facebookId.getString())) {
			// No FB id, invalid social roster state
			Log.error(logTag, "<querySocialRoster> No social id to start social roster");
			error = ElvavoError.ILLEGAL_STATE.getCode();
			notifyQueryFailed(ElvavoRosterSource.SOCIAL, error);
			return error;
		}

		try {
			notifyQueryStarted(ElvavoRosterSource.SOCIAL);

			final String socialLC = social.toLowerCase();

			ElvavoRosterPacket packet = new ElvavoSocialRosterPacket();

			// Compared case-insensitively, so "Facebook" and "FACEBOOK" both match. For any other
			// name the social packet is sent with none of these fields set.
			if ("facebook".equals(socialLC)) {
				ElvavoSocialRosterPacket socialRoster = (ElvavoSocialRosterPacket) packet;
				socialRoster.socialNetworkType = SocialNetworkType.FACEBOOK;
				socialRoster.socialId = ElvavoDatabase.Social.facebookId.getString();
				// Asks for the first page of up to 1000 contacts who are application users,
				// identified by the stored Facebook id.
				socialRoster.setLimit(1000);
				socialRoster.setPage(1);
				socialRoster.socialUserType = SocialUserType.APPLICATION_USER;
			}

			error = channel.sendIQ(packet, new QueryRosterCallback(ElvavoRosterSource.SOCIAL, packet));

		} finally {
			// Same pattern as refresh: a non-success code or an exception before sendIQ clears the
			// social flag and notifies listeners.
			if (error != ElvavoError.NO_ERROR.getCode()) {
				notifyQueryFailed(ElvavoRosterSource.SOCIAL, error);
			}
		}

		return error;
	}

	/**
	 * Marks the source as busy before telling listeners, so isSyncInProgress already returns true
	 * inside their callbacks.
	 */
	private void notifyQueryStarted(ElvavoRosterSource rosterSource) {
		if (rosterSource == ElvavoRosterSource.NATIVE) {
			nativeQueryOngoing.set(true);
		} else if (rosterSource == ElvavoRosterSource.SOCIAL) {
			socialQueryOngoing.set(true);
		}
		// Start is reported through onRosterChanged with only the source.
		for (IElvavoRosterListener listener : getActiveListeners()) {
			listener.onRosterChanged(rosterSource);
		}
	}

	private void notifyQueryFailed(ElvavoRosterSource rosterSource, int errorCode) {
		if (rosterSource == ElvavoRosterSource.NATIVE) {
			nativeQueryOngoing.set(false);
		} else if (rosterSource == ElvavoRosterSource.SOCIAL) {
			socialQueryOngoing.set(false);
		}
		for (IElvavoRosterListener listener : getActiveListeners()) {
			// Failure is reported through onRosterVersionChanged, carrying the error code.
			listener.onRosterVersionChanged(rosterSource, errorCode);
		}
	}

	private void notifyQueryFinished(ElvavoRosterSource rosterSource, String newVersion, String oldVersion) {
		if (rosterSource == ElvavoRosterSource.NATIVE) {
			nativeQueryOngoing.set(false);
		} else if (rosterSource == ElvavoRosterSource.SOCIAL) {
			socialQueryOngoing.set(false);
		}
		for (IElvavoRosterListener listener : getActiveListeners()) {
			// Completion is reported through onRosterItemChanged with the new and previous version
			// strings; a null new version marks a partial update that changed data.
			listener.onRosterItemChanged(rosterSource, newVersion, oldVersion);
		}
	}

	/**
	 * Sends one callback per jid per listener, in a fixed order: declined incoming, declined
	 * outgoing, accepted incoming, accepted outgoing. A fresh listener snapshot is taken for each
	 * jid.
	 */
	private void notifyAddFriendRequests(List<String> incoming, List<String> outgoing, List<String> incomingAccepted, List<String> outgoingAccepted) {
		for (String jid : incoming) {
			for (IElvavoRosterListener listener : getActiveListeners()) {
				listener.onAddFriendRequest(jid, AddFriendRequestDirection.Incoming, false);
			}
		}
		for (String jid : outgoing) {
			for (IElvavoRosterListener listener : getActiveListeners()) {
				listener.onAddFriendRequest(jid, AddFriendRequestDirection.Outgoing, false);
			}
		}
		for (String jid : incomingAccepted) {
			for (IElvavoRosterListener listener : getActiveListeners()) {
				listener.onAddFriendRequest(jid, AddFriendRequestDirection.Incoming, true);
			}
		}
		for (String jid : outgoingAccepted) {
			for (IElvavoRosterListener listener : getActiveListeners()) {
				listener.onAddFriendRequest(jid, AddFriendRequestDirection.Outgoing, true);
			}
		}
	}
	// ------------------------------------------------------------------------------------------------------ //
	/*  Process Roster Push */
	// ------------------------------------------------------------------------------------------------------ //

	private boolean addContact(ElvavoRosterItem item, String oldVersion, String newVersionCode, ManagedObjectContext moc) {
		// Returns false only when the item is the current user; every other item returns true,
		// even when storage.addEntry reports no new entry, so the caller then marks the database
		// as changed.
		if (TextUtils.equals(ElvavoDatabase.User.getCurrentUser(), item.jid)) {
			Log.error(logTag, "Cannot add user himself as his contact!");
			return false;
		}

		// The push's own version takes precedence. For example, with stored "12" and push "13" the
		// entry is stored with "13"; social pushes carry null and keep "12".
		if (newVersionCode != null) {
			oldVersion = newVersionCode;
		}
		if (ElvavoRosterSource.SOCIAL.equals(item.source)) {
			storage.storeSocialEntry(item, oldVersion, moc);
		} else {
			// Only a newly added native entry is handed to UserProfileManager at NORMAL priority;
			// social entries go to separate storage and are not registered there.
			if (storage.addEntry(item, oldVersion, moc)) {
				// Add new entry to UserProfileManager
				connection.getUserProfileManager().addUserId(item.jid, UserProfileManager.Priority.NORMAL);
			}
		}

		return true;
	}
	// ------------------------------------------------------------------------------------------------------ //
	/*  Inner classes */
	// ------------------------------------------------------------------------------------------------------ //

	public class RosterListener implements PacketListener {

		private RosterListener() {
		}

		/**
		 * Runs on the packet-delivery thread: roster packets are passed to the executor, while
		 * block packets are written to the database right away.
		 */
		@Override
		public void processPacket(Packet packet) {
			if (rosterDisabled) {
				Log.error(logTag, "<processPacket> Roster is disabled!");
				return;
			}

			if (packet instanceof ElvavoRosterPacket) {
				final ElvavoRosterPacket pushPacket = (ElvavoRosterPacket) packet;
				ElvavoServiceExecutor.submit(new ProcessRosterPushTask(pushPacket));
			} else if (packet instanceof ElvavoBlockIQ) {
				final ElvavoBlockIQ blockIQ = (ElvavoBlockIQ) packet;

				switch (blockIQ.getBlockType()) {
					// A full block list also marks the block list as synced, then falls through so
					// its jids are stored like single blocks.
					case blocklist:
						ElvavoDatabase.User.blockedSynced.setBoolean(true);
						// no break, fall through
					case block:
						// All blocked users are registered in one context and saved together after
						// the loop.
						ManagedObjectContext moc = new ManagedObjectContext();
						for (String jid : blockIQ.getJids()) {
							DBBlockedUser user = ManagedObjectFactory.newBlockedUser();
							user.setJid(jid);
							moc.register(user);
						}
						moc.save();
						break;

					case unblock:
						for (String jid : blockIQ.getJids()) {
							// Each jid is unblocked on its own, with no shared context.
							ManagedObjectFactory.BlockedUser.unblockUser(jid);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	private class ProcessRosterPushTask implements Runnable {
		private final ElvavoRosterPacket packet;

		private ProcessRosterPushTask(ElvavoRosterPacket packet) {
			super();
			this.packet = packet;
		}

		@Override
		@SuppressWarnings("ConstantConditions")
		public void run() {
			Log.debug(logTag, "ProcessRosterPushTask run...");
			ElvavoPacketType packetType = packet.getPacketType();
			// The stored roster version, or "0" if none is saved, is the baseline for every
			// comparison and finish notification below.
			final String oldVersion = ElvavoDatabase.Contact.rosterVersion.getStringOrDefault("0");
			final String newVersionCode;
			final ElvavoRosterSource rosterSource;

			if ("social".equalsIgnoreCase(packet.getSource())) {
				rosterSource = ElvavoRosterSource.SOCIAL;
				newVersionCode = null;

				if (!socialRosterEnabled.get()) {
					Log.info(logTag, "Social Roster is disabled. Ignore this packet");
					notifyQueryFinished(rosterSource, oldVersion, oldVersion);
					return;
				}
			} else {
				rosterSource = ElvavoRosterSource.NATIVE;
				newVersionCode = packet.getVersion();

				// A native push with no version is processed only when it is a SET, meaning a
				// single change such as an add-friend request or a profile update; other types end
				// at once with the version unchanged.
				if (TextUtils.isEmpty(newVersionCode)) {
					// Roster push without a version code
					if (ElvavoPacketType.SET.equals(packetType)) {
						Log.info(logTag, "Add friend packet or profile update.");
					} else {
						Log.info(logTag, "Ignore this packet");
						notifyQueryFinished(rosterSource, oldVersion, oldVersion);
						return;
					}
				} else if (newVersionCode.equals(oldVersion)) { // We already have the newest roster
					Log.info(logTag, "Roster Version is the same:" + newVersionCode);
					notifyQueryFinished(rosterSource, oldVersion, oldVersion);
					return;
				}
			}

			if (ElvavoPacketType.RESULT.equals(packetType)) {
				if ("native".equalsIgnoreCase(packet.getSource()) && newVersionCode != null) {
					ManagedObjectFactory.ElvavoUser.countElvavoUsers();
				} else if ("social".equalsIgnoreCase(packet.getSource())) {
					ManagedObjectFactory.SocialContact.countSocialContacts();
				}
			}

			Log.debug(logTag, "Roster New Version: " + newVersionCode);
			Log.debug(logTag, "Roster Saved Version: " + oldVersion);

			List<ElvavoRosterItem> items = packet.getItems();

			boolean shouldUpdateDatabase = false;
			List<String> incomingFriendRequests = new ArrayList<>();
			List<String> outgoingFriendRequests = new ArrayList<>();
			List<String> incomingFriendAccepts = new ArrayList<>();
			List<String> outgoingFriendAccepts = new ArrayList<>();

			final String currentUser = ElvavoDatabase.User.getCurrentUser();
			final ManagedObjectContext moc = new ManagedObjectContext();

			// Storage caches are cleared before the loop so each push starts from fresh lookups.
			storage.clearCaches();
			// Loop with each contact item
			for (final ElvavoRosterItem item : items) {
				// An item for the current user restores the user's own status from that item's
				// name field.
				if (TextUtils.equals(item.jid, currentUser)) {
					Log.debug(logTag, "Restored user status from roster push");
					ElvavoDatabase.UserProfile.userStatus.setString(item.name);
				}

				if (item.subscription != null) {
					switch (item.subscription) {
						case none:
							Log.debug(logTag, "subscription:none, jid = " + item.jid);

							// A none item whose display name is "subscribe" only registers an
							// add-friend request record; the break skips the decline checks and
							// entry removal for that item.
							if (TextUtils.equals(item.displayName, "subscribe")) {
								// New add friend request
								Log.debug(logTag, "Received new add friend request");
								if (item.jid != null) {
									DBAddFriendRequest request = ManagedObjectFactory.newAddFriendRequest();
									request.setJid(item.jid);
									request.setDirection(AddFriendRequestDirection.Outgoing);
									request.setCreationDate(new Date());
									moc.register(request);
								}
								// Update AddFriendRequest DB
								break;
							}

							// Existing request records in either direction turn this none item
							// into a declined request; the jids are collected now and announced
							// only after the finish notification.
							if (item.jid != null) {
								if (ManagedObjectFactory.AddFriendRequest.countAddFriendRequests(item.jid, AddFriendRequestDirection.Outgoing) > 0) {
									Log.debug(logTag, "Declined outgoing add friend request");
									outgoingFriendRequests.add(item.jid);
								}
								if (ManagedObjectFactory.AddFriendRequest.countAddFriendRequests(item.jid, AddFriendRequestDirection.Incoming) > 0) {
									Log.debug(logTag, "Declined incoming add friend request");
									incomingFriendRequests.add(item.jid);
								}
							}

							// Removal counts only when storage reports at least one removed entry;
							// otherwise the database is not marked as changed.
							int friendCount = storage.removeEntry(item);
							if (friendCount > 0) {
								Log.debug(logTag, "" + friendCount + " contact(s) removed");
								shouldUpdateDatabase = true;
							}
							break;

						// A from subscription is treated like a lost friend: the entry is removed
						// and nothing is added.
						case from:
							Log.debug(logTag, "subscription:from, jid = " + item.jid);
							if (storage.removeEntry(item) > 0) {
								Log.debug(logTag, "Contact removed");
								shouldUpdateDatabase = true;
							}
							break;

						case to:
							Log.debug(logTag, "subscription:to, jid = " + item.jid);
							if (addContact(item, oldVersion, newVersionCode, moc)) {
								shouldUpdateDatabase = true;
							}
							break;

						case both:
							Log.debug(logTag, "subscription:both, jid = " + item.jid);

							// A both subscription with pending request records marks those
							// requests as accepted, then the contact is stored.
							if (item.jid != null) {
								ManagedObjectFactory.SuggestedProfile.countSuggestedProfiles(item.jid);

								if (ManagedObjectFactory.AddFriendRequest.countAddFriendRequests(item.jid, AddFriendRequestDirection.Outgoing) > 0) {
									Log.debug(logTag, "Accepted outgoing add friend request");
									outgoingFriendAccepts.add(item.jid);
								}
								if (ManagedObjectFactory.AddFriendRequest.countAddFriendRequests(item.jid, AddFriendRequestDirection.Incoming) > 0) {
									Log.debug(logTag, "Accepted incoming add friend request");
									incomingFriendAccepts.add(item.jid);
								}
							}

							if (addContact(item, oldVersion, newVersionCode, moc)) {
								shouldUpdateDatabase = true;
							}
							break;

						default:
							break;
					}
				}

				// A profile extension on an item with no subscription is the user's own profile,
				// keyed by the sender's bare address; otherwise it belongs to the contact and
				// takes the item name as status.
				if (item.profileExtension != null) {
					UserProfile profile = new UserProfile(item.profileExtension, null);

					// Update DB
					if (item.subscription == null) { // Own user profile update
						Log.debug(logTag, "New profile roster push");
						ManagedObjectFactory.UserProfile.applyUserProfile(StringUtils.parseBareAddress(packet.getFrom()), profile, moc, item.avatarUrl, false);
					} else { // New contact's profile
						Log.debug(logTag, "New contact's profile");
						profile.setStatus(item.name);
						ManagedObjectFactory.UserProfile.applyUserProfile(item.jid, profile, moc, item.avatarUrl, true);
					}
					shouldUpdateDatabase = true;
				}
			}

			// One save persists every request, contact and profile registered in the loop, before
			// the new version is written below.
			moc.save(true);

			try {
				if (rosterSource == ElvavoRosterSource.NATIVE) {
					// A native push saves its version so later queries and pushes compare against
					// it; a social push records the sync time instead.
					if (newVersionCode != null) {
						ElvavoDatabase.Contact.rosterVersion.setString(newVersionCode);
					} else {
						Log.error(logTag, "Native roster without newVersionCode!!!");
					}
				} else {
					ElvavoDatabase.Social.facebookSyncTime.setLong(System.currentTimeMillis());
				}
			} catch (IllegalArgumentException e) {
				Log.error(logTag, "Failed to set new roster version", e);
			}

			// Without a version code, listeners get null as the new version when data changed, and
			// the old version twice when it did not; a versioned push reports (new, old).
			if (newVersionCode == null) { // Is not full contact roster
				if (shouldUpdateDatabase) {
					notifyQueryFinished(rosterSource, null, oldVersion);
				} else { // Roster is not updated
					notifyQueryFinished(rosterSource, oldVersion, oldVersion);
				}
			} else {
				notifyQueryFinished(rosterSource, newVersionCode, oldVersion);
			}

			// Friend-request callbacks come after the finish notification, so the saved data is
			// already in place when listeners handle them.
			notifyAddFriendRequests(incomingFriendRequests, outgoingFriendRequests, incomingFriendAccepts,
					outgoingFriendAccepts);
		}
	}

	/**
	 * Binds the source and the sent packet so replies can be reported against the query that
	 * caused them.
	 */
	private class QueryRosterCallback implements ElvavoIQCallback {
		private final ElvavoRosterSource source;
		private final ElvavoRosterPacket packet;

		private QueryRosterCallback(ElvavoRosterSource source, ElvavoRosterPacket packet) {
			this.source = source;
			this.packet = packet;
		}

		@Override
		public void onIQResultForId(String s, ElvavoIQ elvavoIQ) {
			// A reply that is not a roster packet ends the query with the sent version as both new
			// and old; a roster-packet reply gets no finish notification here.
			if (!(elvavoIQ instanceof ElvavoRosterPacket)) {
				notifyQueryFinished(source, packet.version, packet.version);
			}
		}

		@Override
		public void onIQError(ElvavoIQ elvavoIQ) {
			// Stays UNKNOWN when the error reply carries no packet error.
			int errorCode = ElvavoError.UNKNOWN.getCode();
			ElvavoPacketError error = elvavoIQ.getPacketError();

			if (error != null) {
				errorCode = error.getErrorCode();

				// These two codes mean the stored Facebook link is no longer usable, so the
				// Facebook data is cleared before the failure is reported.
				if (ElvavoError.FACEBOOK_APPLICATION_DENIED.getCode() == errorCode ||
						ElvavoError.UNKNOWN_SOCIAL_IDENTITY.getCode() == errorCode) {

					ManagedObjectFactory.SocialContact.countSocialContacts();
					ElvavoDatabase.Social.clearFacebookData();
				}
			}
			notifyQueryFailed(source, errorCode);
		}
	}

	public enum SubscriptionMode {accept_all, reject_all, manual}

	/**
	 * Being static, it is set when the class loads, before the subscriptionMode field initializer
	 * reads it for each instance.
	 */
	private static final SubscriptionMode defaultSubscriptionMode = SubscriptionMode.manual;
}
