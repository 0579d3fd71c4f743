/*
 * Gives callers one place to fetch database objects: chat messages and media items by id, chat
 * rooms by key, the current user's jid, and outgoing messages that failed recently. getChatRoom
 * and getFailedMessages rely on the connection set through setConnection. getFailedMessages builds
 * a parameterised selection over the chat message table and maps the matching rows back to
 * DBChatMessage objects.
 */
package com.elvavo.database;

import android.database.Cursor;

import com.google.common.collect.Lists;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.outgoing.SendMessageConfiguration;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.utils.SystemClock;

import java.util.Date;
import java.util.List;

public class   DbObjectProvider {

    /**
     * getFailedMessages returns only messages of these 14 content types; each type adds one
     * "type=?" term and one argument.
     */
    private static final IM800Message.MessageContentType[] messageContentTypes = new IM800Message.MessageContentType[]{IM800Message.MessageContentType.normal,
            IM800Message.MessageContentType.image,
            IM800Message.MessageContentType.audio,
            IM800Message.MessageContentType.video,
            IM800Message.MessageContentType.sticker,
            IM800Message.MessageContentType.animation,
            IM800Message.MessageContentType.ephemeral,
            IM800Message.MessageContentType.youtube,
            IM800Message.MessageContentType.youku,
            IM800Message.MessageContentType.itunes,
            IM800Message.MessageContentType.voice_sticker,
            IM800Message.MessageContentType.file,
            IM800Message.MessageContentType.location,
            IM800Message.MessageContentType.contact
    };

    private IElvavoConnect connection;

    public void setConnection(IElvavoConnect connection) {
        this.connection = connection;
    }

    public DBChatMessage getChatMessage(final String pktId, final ManagedObjectContext objectContext) {
        return ManagedObjectFactory.ChatMessage.findChatMessage(pktId, false /*Create if not existed*/, objectContext);
    }

    public DBMediaItem getMediaItem(final String messageId, final ManagedObjectContext objectContext) {
        return ManagedObjectFactory.MediaItem.findMediaItemById(messageId, objectContext);
    }

    /**
     * Builds a fresh ManagedObjectContext on every call.
     */
    public ElvavoChatRoom getChatRoom(String key) {
        return ElvavoChatRoomFactory.findChatRoom(key, new ManagedObjectContext(), connection);
    }

    public String getUserJid() {
        return ElvavoDatabase.User.getCurrentUser();
    }

    /**
     * Needs setConnection to have been called first, since the send timeout comes from the
     * connection's configuration.
     */
    public List<DBChatMessage> getFailedMessages() {
        SendMessageConfiguration sendMsgConfig = connection.getConfiguration().getSendMessageConfiguration();

        SystemClock clock = SystemClock.getInstance();
        long _messageTimeoutMillis = sendMsgConfig.getTimeoutMillis();
        // The cutoff is now minus the timeout. With a timeout of 60000 ms and now at 1000000, only
        // messages dated 940000 or later qualify; a timeout of 0 or less sets the cutoff to 0,
        // which admits every date.
        long after = _messageTimeoutMillis > 0 ? clock.now() - _messageTimeoutMillis : 0;

        Log.debug("DbObjectProvider", "query failed messages after:" + new Date(after));

        StringBuilder selection = new StringBuilder();
        List<String> args = Lists.newArrayList();

        selection.append(" ( ");
        selection.append("status=? ");
        args.add(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED.name());
        selection.append(" OR ");
        selection.append("status=? ");
        args.add(IM800Message.MessageStatus.OUTGOING_PROCESSING_FAILED.name());
        selection.append(" ) ");

        selection.append(" AND ");

        selection.append("date>=? AND ");
        args.add(String.valueOf(after));

        // A row counts as not removed when removed is null or 0.
        selection.append("(");
        selection.append("removed IS NULL OR ");
        selection.append("removed=? ");
        args.add(String.valueOf(0));
        selection.append(") AND ");

        selection.append(" ( ");
        boolean isFirst = true;

        for (final IM800Message.MessageContentType type : messageContentTypes) {

            if (!isFirst)
                selection.append(" OR ");

            selection.append("type=?");
            args.add(type.name());

            isFirst = false;
        }

        selection.append(" ) ");

        Log.debug(selection.toString());

        // With 14 types the argument array holds 18 values, in the same order as the placeholders:
        // two statuses, the cutoff, the removed flag, then one per type. Oldest messages come
        // first.
        Cursor cursor = ElvavoCursorFactory.queryTable(ElvavoTable.ChatMessage,
                null, selection.toString(), args.toArray(new String[args.size()]), null, null, "date ASC", null);

        // The cursor is closed after fromCursor has read it, even when the mapping throws.
        try {
            return ManagedObject.fromCursor(ElvavoTable.ChatMessage, cursor);
        } finally {
            cursor.close();
        }
    }
}
