/*
 * Wraps or creates an address-book sync request, a push with no message body. The no-argument
 * constructor stamps the SyncAddressBook short code, so fromString maps the type back to that
 * constant.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SyncAddressBookNotification extends DefaultNotificationWrapper {

    public SyncAddressBookNotification(@Nonnull DefaultElvavoNotification notification) {
        super(notification);
    }

    public SyncAddressBookNotification() {
        super(new DefaultElvavoNotification());
        this.notification.setType(ElvavoPushNotificationType.SyncAddressBook.getType());
    }

    @Override
    @Nullable
    public String genMessageBody() {
        return null;
    }

    @Override
    @Nonnull
    public IM800Message.MessageContentType getMessageType() {
        return IM800Message.MessageContentType.push;
    }
}
