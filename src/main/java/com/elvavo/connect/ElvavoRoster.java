package com.elvavo.connect;

import com.elvavo.connect.listener.IElvavoRosterListener;

public interface ElvavoRoster {
	
	public static enum AddFriendRequestDirection {
		/**
		 * The codes are fixed per constant rather than taken from the ordinal, so reordering the
		 * constants keeps 0 for Incoming and 1 for Outgoing.
		 */
		Incoming(0), Outgoing(1);
		
		private final int code;
		
		AddFriendRequestDirection(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
	}
	
	void refresh();

	/**
	 * Add a roster listener to receive the friend-related event.
	 */
	void addRosterListener(IElvavoRosterListener listener);

	/**
	 * Queries the roster of a social network ("facebook").
	 * 
	 * @param social
	 *            social network name
	 */
	void startSocialRoster(String social);

	/**
	 * True while a native or social roster query is running.
	 */
	boolean isSyncInProgress();

	/**
	 * True when the roster is enabled and a Facebook id is stored for the social roster.
	 */
	boolean isSocialRosterEnabled();

	void setAutoAcceptFriends(boolean enabled);

	/**
	 * Remove the specified roster listener.
	 */
	void removeRosterListener(IElvavoRosterListener listener);
}
