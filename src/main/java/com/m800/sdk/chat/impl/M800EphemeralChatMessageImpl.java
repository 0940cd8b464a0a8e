/*
 * Ephemeral chat message carrying a time-to-live that is read from the message view at
 * construction. updateData refreshes fields from a Bundle whose keys are ChatMessageValue constant
 * names and whose values are strings.
 */
package com.m800.sdk.chat.impl;

import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.chat.IM800EphemeralChatMessage;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.database.DBChatMessageView;

import java.util.Date;

class M800EphemeralChatMessageImpl extends M800ChatMessageImpl implements IM800EphemeralChatMessage {
    private static final String TAG = M800EphemeralChatMessageImpl.class.getSimpleName();
    private long ttl;

    M800EphemeralChatMessageImpl(DBChatMessageView dbChatMessageView, M800ChatRoomUtils chatRoomUtils) {
        super(dbChatMessageView, chatRoomUtils);
        // The TTL is taken as stored on the view, with no unit conversion.
        setTTL(dbChatMessageView.getEphemeralTTL());
    }

    private void setTTL(long ttl) {
        this.ttl = ttl;
    }

    @Override
    public long getTTL() {
        return ttl;
    }

    @Override
    public void updateData(Bundle data) {
        Object valueObj;
        String valueStr;

        // Each key is handled on its own. An unknown key is logged and skipped, and a bad value is
        // logged without stopping the remaining keys.
        for (String key : data.keySet()) {
            ChatMessageValue enumValue = null;
            try {
                enumValue = ChatMessageValue.valueOf(key);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "IllegalArgumentException bundle key: " + key);
            }

            if (enumValue == null) {
                continue;
            }

            try {
                // Values are read as strings. A missing or non-String entry gives null, which
                // makes the parse cases throw into the catch below.
                valueStr = data.getString(key);

                switch (enumValue) {
                    case Date:
                        // The date is epoch milliseconds as decimal text; for example "1000" gives
                        // one second after the epoch.
                        setDate(new Date(Long.parseLong(valueStr)));
                        break;
                    case SenderJID:
                        setSenderJID(valueStr);
                        break;
                    case RecipientJID:
                        setRecipientJID(valueStr);
                        break;
                    case Status:
                        valueObj = IM800Message.MessageStatus.valueOf(valueStr);
                        setStatus(getChatRoomUtils().toMessageStatus((IM800Message.MessageStatus) valueObj));
                        break;
                    case IsDisplayed:
                        // Only the exact string "1" counts as displayed; "true", "0" or null all
                        // give false.
                        valueObj = TextUtils.equals(valueStr, "1");
                        setDisplayed((Boolean) valueObj);
                        break;
                    case EphemeralTTL:
                        valueObj = Long.valueOf(valueStr);
                        setTTL((Long)valueObj);
                        break;
                    // Enum keys not listed here, such as the media fields, are ignored for this
                    // message type.
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to update data", e);
            }
        }
    }
}
