/*
 * Carries the state of one message's file transfer: room and message ids, bytes transferred so
 * far, total file size, a code and one of the STATUS_ constants. It is Parcelable so it can be
 * passed through an Android Parcel. It has no setters, so values are fixed at construction.
 * writeToParcel and the Parcel constructor must handle the six fields in the same order and with
 * the same types; CREATOR is how Android rebuilds instances from a Parcel.
 */
package com.elvavo.filetransfer;

import android.os.Parcel;
import android.os.Parcelable;

public class M800MessageFileTransferInfo implements Parcelable {
    /**
     * The five status values, 0 to 4, for the status field; nothing here checks that status holds
     * one of them.
     */
    public static final int STATUS_PROCESSING = 0;
    public static final int STATUS_STARTED = 1;
    public static final int STATUS_TRANSFERRING = 2;
    public static final int STATUS_FINISHED = 3;
    public static final int STATUS_FAILED = 4;


    private String roomId;
    private String messageId;
    private long transferredBytes;
    private long fileSize;
    private int code;
    private int status;

    public M800MessageFileTransferInfo(String roomId, String messageId, long transferredBytes, long fileSize, int code, int status) {
        this.roomId = roomId;
        this.messageId = messageId;
        this.transferredBytes = transferredBytes;
        this.fileSize = fileSize;
        this.code = code;
        this.status = status;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Android calls this to recreate single instances and arrays from a Parcel.
     */
    public static final Creator<M800MessageFileTransferInfo> CREATOR = new Creator<M800MessageFileTransferInfo>() {
        @Override
        public M800MessageFileTransferInfo createFromParcel(Parcel source) {
            return new M800MessageFileTransferInfo(source);
        }

        @Override
        public M800MessageFileTransferInfo[] newArray(int size) {
            return new M800MessageFileTransferInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returning 0 signals that the written contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is two strings, two longs, two ints. Changing it without the same change
        // in the Parcel constructor shifts every later field.
        dest.writeString(this.roomId);
        dest.writeString(this.messageId);
        dest.writeLong(this.transferredBytes);
        dest.writeLong(this.fileSize);
        dest.writeInt(this.code);
        dest.writeInt(this.status);
    }

    protected M800MessageFileTransferInfo(Parcel in) {
        this.roomId = in.readString();
        this.messageId = in.readString();
        this.transferredBytes = in.readLong();
        this.fileSize = in.readLong();
        this.code = in.readInt();
        this.status = in.readInt();
    }
}
