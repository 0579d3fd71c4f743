/*
 * Declares what a roster observer implements: notice that a source's roster, its version number or
 * one jid's subscription type changed, and add-friend requests reported with their direction and
 * an incoming flag.
 */
package com.elvavo.connect.listener;

import com.elvavo.connect.ElvavoRoster;
import com.elvavo.roster.ElvavoRosterSource;

/**
 * Callbacks for roster changes, keyed by the ElvavoRosterSource that produced them.
 */
public interface IElvavoRosterListener {
    void onRosterChanged(final ElvavoRosterSource source);
    void onRosterVersionChanged(final ElvavoRosterSource source, final int rosterVersion);
    void onRosterItemChanged(final ElvavoRosterSource source, final String jid, final String subscriptionType);
    void onAddFriendRequest(final String jid, ElvavoRoster.AddFriendRequestDirection direction, final boolean isIncoming);
}
