/*
 * Handles incoming presence packets: anything that is not an ElvavoPresence is ignored, and the
 * sender is reduced to a bare address that keys all later storage. A non-null status text is
 * written to the user records first, and then the presence type decides the rest. Subscription
 * requests are answered or saved as incoming friend requests, depending on the roster's
 * subscription mode. Available, unavailable and resource-less error presences update the
 * connection's presence storage, and then every listener registered in that storage is called.
 */
package com.elvavo.roster;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.listener.IElvavoPresenceListener;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.connect.object.IElvavoPacketListener;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.utils.SystemClock;

import java.util.Collection;
import java.util.Date;

import org.jivesoftware.smack.elvavo.ElvavoCreationDate;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class ElvavoPresenceHandler implements IElvavoPacketListener {
    private static final String TAG = "ElvavoPresenceHandler";

    /**
     * Supplies the roster (for the subscription mode), the presence storage and the channel for
     * outgoing presence replies.
     */
    private ElvavoConnectImpl connection;

    public ElvavoPresenceHandler(ElvavoConnectImpl connection) {
        this.connection = connection;
    }

    @Override
    public void onPacketReceived(String pktId, IElvavoPacket message) {
        // Only presence packets are processed; any other packet returns here with no effect.
        if(!(message instanceof ElvavoPresence))
            return;

        ElvavoPresence receivedPresence = (ElvavoPresence) message;

        ElvavoRosterImpl.SubscriptionMode subscriptionMode = ((ElvavoRosterImpl)connection.getRoster()).getSubscriptionMode();

        String fromBareJid = receivedPresence.getFrom();
        // getFrom may carry a resource, so it is stripped to keep storage and database keys per
        // contact; the original value is still used for replies and for the error-case resource
        // check.
        String from = StringUtils.parseBareAddress(fromBareJid);

        // An empty bare address is logged and dropped before any state is touched.
        if (TextUtils.isEmpty(from)) {
            Log.error(TAG, "Cannot get sender JID from packet!");
            return;
        }

        // Set only by the cases that change the presence storage, so subscribe packets never reach
        // the listeners.
        boolean notify = false;

        //Update status message
        if (receivedPresence.getStatus() != null) {
            // Runs before the type switch, so a status text is saved for every presence type,
            // including subscribe and unavailable.
            updateContact(from, receivedPresence.getStatus());
        }

        switch (receivedPresence.getType()) {
            case subscribe:
                switch (subscriptionMode) {
                    //Approve everything
                    case accept_all: {
                        // Replies go to the full sender address as received, not the stripped bare
                        // address.
                        ElvavoPresence subResponse = new ElvavoPresence(ElvavoPresence.Type.subscribed);
                        subResponse.setTo(receivedPresence.getFrom());
                        connection.sendPresence(subResponse);
                        break;
                    }
                    case reject_all: {
                        ElvavoPresence subResponse = new ElvavoPresence(ElvavoPresence.Type.unsubscribed);
                        subResponse.setTo(receivedPresence.getFrom());
                        connection.sendPresence(subResponse);
                        break;
                    }
                    //Store it as add friend request
                    case manual: {
                        Presence presence = receivedPresence.getPresence();
                        // Without a wrapped Smack presence the value is -1, and any negative value
                        // falls back to SystemClock's current time for the request date.
                        long creationDate = (presence == null) ? -1 : ElvavoCreationDate.getCreationDate(presence);
                        storeAddFriendRequest(from,
                                (creationDate < 0) ? new Date(SystemClock.getInstance().now()) : new Date(creationDate),
                                receivedPresence.getNote());
                        break;
                    }
                    default:
                        break;
                }
                break;
            case available:
                connection.getPresenceStorage().storePresencePacket(from, receivedPresence);
                notify = true;
                break;
            case unavailable:
                connection.getPresenceStorage().removePresence(from);
                notify = true;
                break;

            case error:
                // An error presence is stored only when the sender address has an empty resource
                // part; errors from a specific resource are ignored.
                if(TextUtils.equals("", StringUtils.parseResource(fromBareJid))) {
                    connection.getPresenceStorage().storePresencePacket(from, receivedPresence);
                    notify = true;
                }
                break;

            default:
                break;
        }

        if(notify) {
            // Listeners run synchronously after the storage update, so a listener calling isOnline
            // sees the new state.
            notifyListeners(receivedPresence);
        }
    }

    private void notifyListeners(final ElvavoPresence presence) {
        // Read from the storage on each call, so listeners added or removed there take effect on
        // the next packet.
        Collection<IElvavoPresenceListener> listeners = connection.getPresenceStorage().getPresenceListeners();

        for(IElvavoPresenceListener listener : listeners) {
            listener.onPresenceChanged(presence);
        }
    }

    private void updateContact(String contactId, String statusMessage) {

        // The signed-in user's own status is also written to the profile preference, besides the
        // shared contact records below.
        if (contactId.equals(ElvavoDatabase.User.getCurrentUser())) {
            ElvavoDatabase.UserProfile.userStatus.setString(statusMessage);
        }

        //Update status message
        ManagedObjectFactory.ElvavoUser.updateElvavoUserField(contactId, statusMessage);
        ManagedObjectFactory.UserProfile.updateUserProfileField(contactId, statusMessage);
    }

    private void storeAddFriendRequest(String from, Date messageTime, String String) {
        // One context serves both the lookup and the save; a request is saved only if no incoming
        // request from this sender exists and no user record has this address, so repeated
        // subscribe packets add no duplicates.
        ManagedObjectContext moc = new ManagedObjectContext();

        //Check if we already have add friend request
        if (ManagedObjectFactory.AddFriendRequest.findAddFriendRequest(from, ElvavoRoster.AddFriendRequestDirection.Incoming, moc) == null &&
                //Check if we already have an account with requester
        ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(from) == null) {
            Log.debug(TAG, "insertAddFriendRequest, from = " + from + " note = " + String);
            ManagedObjectFactory.AddFriendRequest.saveAddFriendRequest(from, ElvavoRoster.AddFriendRequestDirection.Incoming, messageTime, String, moc);
        }
    }
}
