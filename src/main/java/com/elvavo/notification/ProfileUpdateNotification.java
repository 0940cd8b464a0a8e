/*
 * Wraps or builds a profile update push, which carries attributes but no message body and is
 * delivered as push content.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.management.messages.dto.MUMSAttribute;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Nonnull;

public class ProfileUpdateNotification extends DefaultNotificationWrapper {
    public ProfileUpdateNotification(@Nonnull DefaultElvavoNotification notification) {
        super(notification);
    }

    public ProfileUpdateNotification(@Nonnull Collection<MUMSAttribute> attributes) {
        super(new DefaultElvavoNotification());
        this.notification.setType(ElvavoPushNotificationType.ProfileUpdate.getType());
        // Copies the collection into a new ArrayList before storing it.
        this.notification.setAttributes(new ArrayList<>(attributes));
    }

    public ProfileUpdateNotification() {
        super(new DefaultElvavoNotification());
        // Stores the alias, not the short code used by the attribute constructor; fromString
        // resolves both to ProfileUpdate.
        this.notification.setType(ElvavoPushNotificationType.ProfileUpdate.getAlias());
    }

    @Override
    public String genMessageBody() {
        return null;
    }

    @Override
    @Nonnull
    public IM800Message.MessageContentType getMessageType() {
        return IM800Message.MessageContentType.push;
    }
}
