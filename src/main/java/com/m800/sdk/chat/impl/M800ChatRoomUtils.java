package com.m800.sdk.chat.impl;

import android.database.Cursor;
import android.text.TextUtils;

import com.m800.sdk.chat.M800ChatRoomError;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.CursorFactory;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.type.ElvavoError;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.XMPPError;

public class M800ChatRoomUtils {

    /**
     * Lists rooms of one type. A null type lists every room except broadcast-invisible ones. Never
     * returns null: a null or closed cursor gives an empty list.
     */
    List<DBChatRoom> getChatRooms(ElvavoChatType inType) {
        Cursor cursor = null;

        String query;
        String[] selectionArgs;

        if (inType != null) {
            // The type column holds the enum ordinal, so reordering ElvavoChatType changes which
            // rooms match. Rooms with no lastUpdate sort last, and ties fall back to the newest
            // _id.
            query = "SELECT * FROM " +
                    DBChatRoom.table.name() +
                    " WHERE type = ?" +
                    " ORDER BY lastUpdate IS NULL, lastUpdate DESC, _id DESC";

            selectionArgs = new String[] {
                    String.valueOf(inType.ordinal())
            };
        } else {
            query = "SELECT * FROM " +
                    DBChatRoom.table.name() +
                    " WHERE type <> ?" +
                    " ORDER BY lastUpdate IS NULL, lastUpdate DESC, _id DESC";

            selectionArgs = new String[] {
                    String.valueOf(ElvavoChatType.BROADCAST_INVISIBLE.ordinal())
            };
        }

        cursor = CursorFactory.rawQuery(
                query,
                selectionArgs);

        List result;
        if (cursor != null && !cursor.isClosed()) {
            result = ManagedObject.fromCursor(ElvavoTable.ChatRoom, cursor);
            cursor.close();
        } else {
            result = null;
        }

        return result == null ? new ArrayList<>() : result;
    }

    M800ChatRoomError getError(int code) {
        return toError(ElvavoError.fromCode(code));
    }

    /**
     * A null packet error gives UNDEFINED. Matching by condition and text is tried only for
     * UNKNOWN and BAD_REQUEST, and only when text, condition and type are all present.
     */
    M800ChatRoomError toError(ElvavoPacketError inPacketError) {
        if (inPacketError == null) {
            return M800ChatRoomError.UNDEFINED;
        }

        M800ChatRoomError chatRoomError = null;
        ElvavoError elvavoError = inPacketError.getElvavoError();

        /**
         * For unknown and bad request errors, look for a better matching error
         * by the condition and text of the packet error.
         */
        if (elvavoError == ElvavoError.UNKNOWN
                || elvavoError == ElvavoError.BAD_REQUEST) {

            String text = inPacketError.getMessage();
            String condition = inPacketError.getCondition();
            XMPPError.Type type = inPacketError.getType();

            if (!TextUtils.isEmpty(text)
                    && !TextUtils.isEmpty(condition)
                    && type != null) {

                // For example, condition "forbidden" with text "item not found" yields
                // ITEM_NOT_FOUND. With any other text it yields FORBIDDEN_REQUEST, the first one
                // declared.
                for (M800ChatRoomError error : M800ChatRoomError.values()) {

                    /**
                     * Take the first error with the same condition, but prefer one
                     * whose description matches the text too.
                     */
                    if (condition.equals(error.getCondition())) {
                        if (chatRoomError == null) {
                            chatRoomError = error;
                        }

                        if (text.equals(error.getDescription())) {
                            chatRoomError = error;
                            break;
                        }
                    }

                }
            }
        }

        // If no condition matched, the ElvavoError mapping is used instead.
        return chatRoomError == null ? toError(elvavoError) : chatRoomError;
    }

    /**
     * Only five ElvavoError values have direct counterparts. All others, and null, give UNDEFINED.
     */
    private M800ChatRoomError toError(ElvavoError inElvavoError) {
        if (inElvavoError == null){
            return M800ChatRoomError.UNDEFINED;
        }

        switch (inElvavoError) {
            case NO_ERROR:
                return M800ChatRoomError.NO_ERROR;
            case NETWORK_NOT_AVAILABLE:
                return M800ChatRoomError.NETWORK_NOT_AVAILABLE;
            case SDK_TIMEOUT:
                return M800ChatRoomError.SDK_TIMEOUT;
            case BAD_REQUEST:
                return M800ChatRoomError.BAD_REQUEST;
            case NOT_CONNECTED_SERVER:
                return M800ChatRoomError.NOT_CONNECTED_SERVER;
            default:
                return M800ChatRoomError.UNDEFINED;
        }
    }

}
