/*
 * Read view over an earn-credit push that exposes the top-up amount; the no-argument constructor
 * starts an empty notification already typed as EarnCreditUpdate, ready for setAttribute.
 */
package com.elvavo.notification;

import android.support.annotation.NonNull;

import com.elvavo.chat.message.IM800Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EarnCreditUpdateNotification extends DefaultNotificationWrapper {
    private static final String KEY_TOP_UP_VALUE = "topupValue";

    public EarnCreditUpdateNotification(@NonNull DefaultElvavoNotification notification) {
        super(notification);
    }

    public EarnCreditUpdateNotification() {
        super(new DefaultElvavoNotification());
        notification.setType(ElvavoPushNotificationType.EarnCreditUpdate.getType());
    }

    public double getTopUpValue() {
        // 0 when the value is missing or not a number, so a zero top-up and an absent one cannot
        // be told apart.
        return notification.getDoubleAttribute(KEY_TOP_UP_VALUE, null, 0);
    }

    @Override
    public @Nullable String genMessageBody() {
        return null;
    }

    @Override
    public @Nonnull IM800Message.MessageContentType getMessageType() {
        return IM800Message.MessageContentType.push;
    }
}
