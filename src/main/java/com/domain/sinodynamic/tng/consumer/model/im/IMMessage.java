package com.domain.sinodynamic.tng.consumer.model.im;

import java.util.Date;

/**
 * A chat message. The nested enums carry the messaging SDK's constant names (read with valueOf).
 */
public interface IMMessage {

    enum IMMessageStatus {
        Invalid,
        IncomingUnread,
        IncomingRead,
        IncomingDeleted,
        OutgoingProcessing,
        OutgoingProcessingFailed,
        OutgoingDelivering,
        OutgoingDelivered,
        OutgoingDeliveryFailed,
        OutgoingServerReceived,
        OutgoingClientReceived,
        OutgoingDeleted
    }

    enum IMMessageDirection {
        Incoming,
        Outgoing
    }

    enum ContentType {
        Text,
        Image,
        Location,
        Json,
        Audio,
        Video,
        Ephemeral,
        Youtube,
        Youku,
        Itunes,
        SMS,
        GroupChatJoined,
        GroupChatLeft,
        GroupChatSubject,
        GroupChatRoleAdmin,
        GroupChatRoleMember,
        GroupChatTheme,
        GroupChatImage,
        CustomJoined,
        CustomTerminated,
        Call,
        File,
        Unsupported
    }

    enum ChatState {
        Composing,
        StopComposing
    }

    Date getCreateTime();

    boolean sendFromMyself();

    IMMessageStatus getMessageStatus();

    String getID();

    String getContainerID();

    String getSenderID();

    String getRecipientID();

    IMMessageDirection getDirection();

    ContentType getContentType();
}
