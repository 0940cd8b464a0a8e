/*
 * Gives chat message notifications typed access to the string attributes of a wrapped
 * DefaultElvavoNotification: room, group flag, timestamp, record ids, stanza id, sender, thread
 * and location. TextMessageNotification and ReceiptNotification extend it; one adds a body and the
 * other reads the stanza id from a different key, and both supply the message body and content
 * type. The sender and thread readers fall back to the room when their own attributes are absent.
 */
package com.elvavo.notification;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.chat.packet.element.GeoLoc;

import javax.annotation.Nonnull;

public abstract class IMNotification extends DefaultNotificationWrapper {
    private final static String roomKey = "room";
    private final static String isGroupKey = "is_group";
    private final static String timestampKey = "ts";
    private final static String recordIdKey = "rid";
    private final static String prevRecordIdKey = "prev_rid";
    private final static String stanzaIdKey = "id";
    private final static String latKey = "lat";
    private final static String lonKey = "lon";
    private final static String jidKey = "jid";
    private final static String threadKey = "thread";

    private final static String jidFallback = "j";
    private final static String threadFallback = "g";

    private final static String tag = IMNotification.class.getSimpleName();

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    IMNotification(@Nonnull DefaultElvavoNotification notification) {
        super(notification);
    }

    public void setType(@Nonnull String type) {
        this.notification.setType(type);
    }

    public String getTo() {
        return notification.getAttribute(roomKey, null);
    }

    public boolean isGroup() {
        // Either signal is enough: is_group true, or a non-empty thread attribute looked up with
        // "g" as the second key. A notification that has only thread "abc" therefore counts as a
        // group.
        return notification.getBooleanAttribute(isGroupKey, null, false)
                    || !TextUtils.isEmpty(notification.getAttribute(threadKey, threadFallback));
    }

    public String getTimestamp() {
        return notification.getAttribute(timestampKey, null);
    }

    public String getRecordId() {
        return notification.getAttribute(recordIdKey, null);
    }

    public String getPrevRecordId() {
        return notification.getAttribute(prevRecordIdKey, null);
    }

    public String getStanzaId() {
        return notification.getAttribute(stanzaIdKey, null);
    }

    public String getSenderJid() {
        String jid = notification.getAttribute(jidKey, jidFallback);
        // When the lookup with "jid" and "j" returns null, the room from getTo is used as the
        // sender.
        return jid != null ? jid : getTo();
    }

    public String getThreadId() {
        String threadId = notification.getAttribute(threadKey, threadFallback);
        return threadId != null ? threadId : getTo();
    }

    public GeoLoc getLocation() {
        final String latString = notification.getAttribute(latKey, null);
        final String lonString = notification.getAttribute(lonKey, null);
        // Both coordinates must be non-empty; if either is missing the method returns null without
        // logging.
        if (!TextUtils.isEmpty(latString) && !TextUtils.isEmpty(lonString)) {
            try {
                final double latitude = Double.valueOf(latString);
                final double longitude = Double.valueOf(lonString);

                return new GeoLoc(latitude, longitude);
            } catch (NumberFormatException e) {
                // Example: lat "22.3" with lon "abc" throws on the second parse, is logged here,
                // and gives null instead of a partial location.
                Log.e(tag, "Invalid location! lat=" + latString + " lon=" + lonString);
                return null;
            }
        }
        return null;
    }
}
