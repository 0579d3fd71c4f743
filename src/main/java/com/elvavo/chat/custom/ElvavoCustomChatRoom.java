/*
 * A chat room whose chat id is the active inquiry id, stored as a room property. deliver only
 * stamps that id onto the message's chat message. insertMessageAsync queues a task on the given
 * scheduler. The task updates agent participants when an agent joins, clears the active inquiry
 * and deactivates agents when an inquiry ends, bumps the unread count, updates last read and last
 * message, saves displayable messages, and finally runs the callback.
 */
package com.elvavo.chat.custom;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.packet.element.CustomJoined;
import com.elvavo.chat.room.ChatRoomModule;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomProperty;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.utils.ElvavoScheduler;

import java.util.List;

public class ElvavoCustomChatRoom extends ElvavoChatRoom {
    private static final String TAG = ElvavoCustomChatRoom.class.getSimpleName();

    public ElvavoCustomChatRoom(DBChatRoom dbRoom, IElvavoConnect connect, ChatRoomModule module) {
        super(dbRoom, connect, module);
    }

    @Override
    public void deliver(ElvavoMessage m) {
        // The id can be null after an inquiry is terminated, because the property is then cleared.
        m.getChatMessage().setInquiryId(getActiveInquiryId());
    }

    @Override
    public String getChatId() {
        return getActiveInquiryId();
    }

    @Override
    public void insertMessageAsync(ElvavoMessage elvavoMessage, InsertMessageCallback callback, ElvavoScheduler scheduler) {
        // The insert runs on the scheduler's thread, so the callback also fires there, after any
        // save.
        InsertMUCMessageToDB insertToDB = new InsertMUCMessageToDB();
        insertToDB.message = elvavoMessage;
        insertToDB.callback = callback;
        scheduler.submit(insertToDB);
    }

    public String getActiveInquiryId() {
        return getRoomProperty(ElvavoChatRoomProperty.activeInquiryId.getPropertyName());
    }

    @Override
    protected String getPropertyTableName() {
        // Room properties for this room type live in their own table.
        return "custom_room_property";
    }

    private class InsertMUCMessageToDB implements Runnable {
        private ElvavoMessage message;
        private InsertMessageCallback callback;

        @Override
        public void run() {
            ManagedObjectContext moc = message.getObjectContext();

            CustomJoined customJoined = message.getCustomJoined();
            if (customJoined != null) {
                String agentJid = customJoined.getJid();
                // The participant is fetched through the message's object context, so its edits
                // belong to the same context as the message.
                DBChatParticipant dbParticipant = getHelper().getChatParticipant(agentJid, getRoomJid(), true, moc);
                String inquiryId = message.getChatId();
                String activeInquiryId = getActiveInquiryId();

                dbParticipant.setIdentityType(ElvavoChatType.CUSTOM);
                // The agent is active only when the message's inquiry equals the current active
                // inquiry; TextUtils.equals treats two nulls as equal, so both null also marks the
                // agent active.
                dbParticipant.setActive(TextUtils.equals(inquiryId, activeInquiryId));
                dbParticipant.setAttribute1(customJoined.getValue());

                Log.debug(TAG, "New agent joined! room=" + getRoomJid() + " agent=" + agentJid + " inquiry=" + inquiryId);
            }

            if (message.getInquiryTerminated() != null) {
                // Clearing the property makes getChatId return null until a new inquiry id is
                // stored.
                setRoomProperty(ElvavoChatRoomProperty.activeInquiryId.getPropertyName(), null);

                List<DBChatParticipant> participants = getHelper().getAllChatParticipants(getRoomJid(), moc);
                String myJid = getHelper().getCurrentUserId();
                for (DBChatParticipant participant : participants) {
                    // Every active participant except the current user is switched off, so the
                    // user stays active in the room.
                    if (participant.isActive() && !TextUtils.equals(participant.getJid(), myJid)) {
                        participant.setActive(false);
                    }
                }

                Log.debug(TAG, "Inquiry terminated! room=" + getRoomJid());
            }

            if (message.isDisplayable()) {
                // The count goes up only when messageId changed in this context and the message is
                // incoming unread, so re-saving an unchanged message does not count it twice.
                if (message.getChatMessage().hasChange("messageId")
                        && message.getStatus() == IM800Message.MessageStatus.INCOMING_UNREAD) {
                    int unreadCount = getDbRoom().getUnreadCount();
                    unreadCount += 1;
                    getDbRoom().setUnreadCount(unreadCount);
                }

                sendMessageDbManager.updateLastRead(message, chatRoom);
                sendMessageDbManager.updateLastMessage(message, chatRoom);

                // The room is registered with the message's context just before the save, so its
                // updated unread and last-message fields are handled by that same context.
                message.getObjectContext().register(getDbRoom());
                message.saveToDatabase();
            }

            // The callback runs even when the message is not displayable and nothing was saved.
            if (callback != null) {
                callback.setMessage(message);
                callback.run();
            }
        }
    }
}
