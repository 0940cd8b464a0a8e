/*
 * Matches file transfer events by room id, message id and direction. Each field left null acts as
 * a wildcard, so NO_FILTER, with all three null, matches every event. equals and hashCode cover
 * the same three fields, so equal filters hash alike and can serve as map keys or set entries.
 */
package com.elvavo.filetransfer;

import com.elvavo.chat.message.IM800Message;

import javax.annotation.Nonnull;

public class M800MessageFileTransferFilter {
    public static final M800MessageFileTransferFilter NO_FILTER = new M800MessageFileTransferFilter(null, null, null);

    private String roomId;
    private String messageId;
    private IM800Message.MessageDirection direction;

    public M800MessageFileTransferFilter(String roomId, String messageId, IM800Message.MessageDirection direction) {
        this.roomId = roomId;
        this.messageId = messageId;
        this.direction = direction;
    }

    /**
     * An argument is dereferenced only when the matching field is set. For example, a filter built
     * with ("r1", null, null) accepts ("r1", "m9", any direction) and rejects ("r2", "m9", any
     * direction).
     */
    public boolean filter(@Nonnull String roomId, @Nonnull String messageId, @Nonnull IM800Message.MessageDirection direction) {
        return (this.roomId == null || roomId.equals(this.roomId))
                && (this.messageId == null || messageId.equals(this.messageId))
                && (this.direction == null || direction.equals(this.direction));
    }

    public String getRoomId() {
        return roomId;
    }

    public String getMessageId() {
        return messageId;
    }

    public IM800Message.MessageDirection getDirection() {
        return direction;
    }

    @Override
    public boolean equals(Object obj) {
        boolean retVal = false;
        if (this == obj) {
            retVal = true;
        } else if (obj != null && getClass() == obj.getClass()) {
            M800MessageFileTransferFilter that = (M800MessageFileTransferFilter) obj;

            // Two ids are equal when both are null or when they are equal strings; a mismatch in
            // either id leaves the result false.
            if (roomId != null ? !roomId.equals(that.roomId) : that.roomId != null)
                retVal = false;
            else {
                if (messageId != null ? !messageId.equals(that.messageId) : that.messageId != null)
                    retVal = false;
                else {
                    retVal = direction == that.direction;
                }
            }
        }

        return retVal;
    }

    @Override
    public int hashCode() {
        // Null fields contribute 0, so NO_FILTER hashes to 0. Multiplying by 31 at each step makes
        // field order significant, in line with equals comparing each field to the same field.
        int result = (roomId != null ? roomId.hashCode() : 0);
        result = 31 * result + (messageId != null ? messageId.hashCode() : 0);
        result = 31 * result + (direction != null ? direction.hashCode() : 0);
        return result;
    }
}
