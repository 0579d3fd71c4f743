/*
 * Filters transfer events by room id, message id and direction: a null field matches any value,
 * and a set field must equal the event's value. NO_FILTER, with all three null, passes every
 * event, and addFileTransferListener substitutes it when given a null filter.
 */
package com.elvavo.filetransfer;

import com.elvavo.chat.message.IM800Message;

/**
 * A filter class for applying on the {@link M800MessageFileTransferListener}.
 */
public class M800MessageFileTransferFilter {

    public static final M800MessageFileTransferFilter NO_FILTER = new M800MessageFileTransferFilter(null, null, null);

    private String mRoomId;
    private String mMessageId;
    private IM800Message.MessageDirection mDirection;

    public M800MessageFileTransferFilter(String roomId, String messageId, IM800Message.MessageDirection direction) {
        mRoomId = roomId;
        mMessageId = messageId;
        mDirection = direction;
    }

    /**
     * A set field calls equals on the matching argument, so that argument must be non-null. For
     * example, a filter for room "a" passes ("a", "m1", INCOMING) but rejects ("b", "m1",
     * INCOMING).
     */
    public boolean filter(String roomId, String messageId, IM800Message.MessageDirection direction) {
        return (mRoomId == null || roomId.equals(mRoomId)) &&
                (mMessageId == null || messageId.equals(mMessageId)) &&
                (mDirection == null || direction.equals(mDirection));
    }

    public String getRoomId() {
        return mRoomId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public IM800Message.MessageDirection getDirection() {
        return mDirection;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        M800MessageFileTransferFilter that = (M800MessageFileTransferFilter) o;

        if (mRoomId != null ? !mRoomId.equals(that.mRoomId) : that.mRoomId != null) {
            return false;
        }
        if (mMessageId != null ? !mMessageId.equals(that.mMessageId) : that.mMessageId != null) {
            return false;
        }
        if (mDirection != that.mDirection) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Null fields hash as 0, so filters that are equal under equals also get equal hash codes.
        int result = mRoomId != null ? mRoomId.hashCode() : 0;
        result = 31 * result + (mMessageId != null ? mMessageId.hashCode() : 0);
        result = 31 * result + (mDirection != null ? mDirection.hashCode() : 0);
        return result;
    }
}
