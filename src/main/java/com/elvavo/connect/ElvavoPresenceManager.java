package com.elvavo.connect;

import com.elvavo.connect.listener.IElvavoPresenceListener;

import java.util.Date;

/**
 * Last seen results arrive through LastSeenCallback as a date paired with a state.
 */
public interface ElvavoPresenceManager {
	/**
	 * Provides callback for requested person last seen status.
	 *
	 */
	public interface LastSeenCallback {

		/**
		 * The state of last seen status
		 *
		 */
		public static enum LastSeenState {
			/**
			 * ERROR reports a failed lookup through the same callback, rather than as an
			 * exception.
			 */
			ONLINE,
			NEVER_SEEN,
			LAST_SEEN,
			ERROR
		}

		/**
		 * Called when the last seen status is obtained.
		 *
		 * @param lastSeen the date the person is last seen
		 * @param state the last seen state, @see LastSeenState
		 */
		void onLastSeen(Date lastSeen, LastSeenState state);
	}

	/**
	 * Register the PresenceListener which receive presence related event.
	 */
	boolean addPresenceListener(IElvavoPresenceListener presenceListener);

	/**
	 * Unregister a PresenceListener added before.
	 */
	boolean removePresenceListener(IElvavoPresenceListener presenceListener);
}
