/*
 * An immutable value passed as a Parcel. writeToParcel writes the six fields, and CREATOR rebuilds
 * an instance through the private Parcel constructor.
 */
package com.elvavo.filetransfer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of one message file transfer, handed to the foreground task listeners in a bundle:
 * the room and message, the bytes done of the total, the error code (-1 for none) and whether it
 * is an upload or a download.
 */
public class M800MessageFileTransferInfo implements Parcelable {
    private final String roomId;
    private final String messageId;
    private final long bytes;
    private final long totalBytes;
    private final int errorCode;
    private final int type;

    public M800MessageFileTransferInfo(String roomId, String messageId, long bytes, long totalBytes, int errorCode, int type) {
        this.roomId = roomId;
        this.messageId = messageId;
        this.bytes = bytes;
        this.totalBytes = totalBytes;
        this.errorCode = errorCode;
        this.type = type;
    }

    /**
     * Reads in exactly the order writeToParcel writes: two strings, two longs, two ints. Java
     * evaluates the arguments left to right, so adding or moving a field means changing both
     * places together, or values land in the wrong fields.
     */
    private M800MessageFileTransferInfo(Parcel in) {
        this(in.readString(), in.readString(), in.readLong(), in.readLong(), in.readInt(), in.readInt());
    }

    public String getRoomId() {
        return roomId;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getBytes() {
        return bytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getType() {
        return type;
    }

    /**
     * 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(roomId);
        dest.writeString(messageId);
        dest.writeLong(bytes);
        dest.writeLong(totalBytes);
        dest.writeInt(errorCode);
        dest.writeInt(type);
    }

    /**
     * Android looks up this public static field by name to unparcel the class. newArray only
     * allocates the array for typed array reads.
     */
    public static final Creator<M800MessageFileTransferInfo> CREATOR = new Creator<M800MessageFileTransferInfo>() {
        @Override
        public M800MessageFileTransferInfo createFromParcel(Parcel in) {
            return new M800MessageFileTransferInfo(in);
        }

        @Override
        public M800MessageFileTransferInfo[] newArray(int size) {
            return new M800MessageFileTransferInfo[size];
        }
    };
}
