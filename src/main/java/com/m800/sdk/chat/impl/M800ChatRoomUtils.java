/*
 * Holds stateless conversions from the storage and messaging layer to the public chat API, plus a
 * query that loads chat rooms. Message wrappers call its direction, status and content mappings
 * while being built and updated. Packet errors and raw error codes go through toChatRoomError or
 * fromErrorCode, and both can end in mapElvavoError. The switch-based mappings return a fallback
 * constant for a null or unlisted input. The class has no fields, so one instance can be shared.
 */
package com.m800.sdk.chat.impl;

import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800ChatMessageManager;
import com.m800.sdk.chat.M800ChatRoomError;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.packet.element.ChatState;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.CursorFactory;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.type.ElvavoError;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.XMPPError;

class M800ChatRoomUtils {

    /**
     * Loads rooms of one type, or every room except BROADCAST_INVISIBLE when type is null, and
     * returns an empty list rather than null when there is no usable cursor or no objects.
     */
    List<DBChatRoom> getChatRooms(@Nullable ElvavoChatType type) {
        String statement;
        String[] parameters;

        if (type != null) {
            // The type column is compared with the enum ordinal, so reordering ElvavoChatType
            // constants would mismatch existing rows. "lastUpdate IS NULL" sorts 0 before 1, so
            // updated rooms come first, newest first, with ties broken by newest _id. Rooms never
            // updated come last.
            statement = "SELECT * FROM " + DBChatRoom.TABLE.name() + " WHERE type = ? ORDER BY lastUpdate IS NULL, lastUpdate DESC, _id DESC";
            // The ordinal is bound as decimal text; for example, ordinal 2 is sent as "2".
            parameters = new String[] {String.valueOf(type.ordinal())};
        } else {
            // Here the parameter excludes rather than selects, so a null type lists rooms of every
            // other type, INVALID rows included.
            statement = "SELECT * FROM " + DBChatRoom.TABLE.name() + " WHERE type <> ? ORDER BY lastUpdate IS NULL, lastUpdate DESC, _id DESC";
            parameters = new String[] {String.valueOf(ElvavoChatType.BROADCAST_INVISIBLE.ordinal())};
        }

        Cursor cursor = CursorFactory.rawQuery(statement, parameters);
        List dbObjectList = null;

        // A closed cursor is treated like a missing one, and the cursor is closed here once its
        // rows have been read into objects.
        if (cursor != null && !cursor.isClosed()) {
            dbObjectList = ManagedObject.fromCursor(ElvavoTable.ChatRoom, cursor);
            cursor.close();
        }

        if (null == dbObjectList) {
            dbObjectList = new ArrayList<>();
        }

        // The cast is unchecked. It relies on fromCursor with ElvavoTable.ChatRoom producing
        // DBChatRoom elements, and a wrong element type fails only when an element is read.
        return (List<DBChatRoom>) dbObjectList;
    }

    /**
     * Goes through mapElvavoError, so a null or unmapped ElvavoError becomes UNDEFINED.
     */
    M800ChatRoomError fromErrorCode(int errorCode) {
        // The int is first resolved by fromCode, then goes through the same switch as packet
        // errors that found no match in the public error list.
        return mapElvavoError(ElvavoError.fromCode(errorCode));
    }

    /**
     * A null packet error gives UNDEFINED. For UNKNOWN or BAD_REQUEST with a non-empty description
     * and condition and a non-null type, the result comes from the public error list. Otherwise it
     * comes from the ElvavoError mapping.
     */
    M800ChatRoomError toChatRoomError(@Nullable ElvavoPacketError elvavoPacketError) {
        M800ChatRoomError chatRoomError;

        if (elvavoPacketError == null) {
            chatRoomError = M800ChatRoomError.UNDEFINED;
        } else {
            // Null here means that no match has been found yet, and it is tested after the scan to
            // decide on the fallback.
            chatRoomError = null;

            ElvavoError elvavoError = elvavoPacketError.getElvavoError();

            // Only these two generic codes are refined from the packet's condition and text. Any
            // other code maps directly, even when the packet carries a matching condition.
            if (elvavoError == ElvavoError.UNKNOWN || elvavoError == ElvavoError.BAD_REQUEST) {
                String description = elvavoPacketError.getMessage();
                String condition = elvavoPacketError.getCondition();
                // The type is only checked for null and takes no part in the match.
                XMPPError.Type type = elvavoPacketError.getType();

                if (!TextUtils.isEmpty(description) && !TextUtils.isEmpty(condition) && type != null) {
                    M800ChatRoomError[] chatRoomErrors = M800ChatRoomError.values();

                    // Scans constants in declaration order. The first constant whose condition
                    // matches is kept as a fallback, and one matching both condition and
                    // description replaces it and ends the scan. For example, with A (condition c,
                    // description x) and B (condition c, description y): a packet with c and y
                    // gives B, c and z gives A, and condition d gives no match.
                    for (M800ChatRoomError chatRoomErrorInLoop : chatRoomErrors) {
                        if (condition.equals(chatRoomErrorInLoop.getCondition())) {
                            if (chatRoomError == null) {
                                chatRoomError = chatRoomErrorInLoop;
                            }

                            // The description is compared only among constants whose condition
                            // already matched.
                            if (description.equals(chatRoomErrorInLoop.getDescription())) {
                                chatRoomError = chatRoomErrorInLoop;
                                break;
                            }
                        }
                    }
                }
            }

            if (chatRoomError == null) {
                // With no match, UNKNOWN reaches the default branch and becomes UNDEFINED, while
                // BAD_REQUEST becomes BAD_REQUEST.
                chatRoomError = mapElvavoError(elvavoError);
            }
        }

        return chatRoomError;
    }

    /**
     * Maps each listed code to its public counterpart, with group chat codes renamed to MUC names.
     * Null and every unlisted code, such as UNKNOWN, give UNDEFINED.
     */
    private M800ChatRoomError mapElvavoError(ElvavoError elvavoError) {
        M800ChatRoomError chatRoomError;

        if (elvavoError == null) {
            chatRoomError = M800ChatRoomError.UNDEFINED;
        } else {
            switch (elvavoError) {
                case NO_ERROR:
                    chatRoomError = M800ChatRoomError.NO_ERROR;
                    break;

                case NETWORK_NOT_AVAILABLE:
                    chatRoomError = M800ChatRoomError.NETWORK_NOT_AVAILABLE;
                    break;

                case SDK_TIMEOUT:
                    chatRoomError = M800ChatRoomError.SDK_TIMEOUT;
                    break;

                case BAD_REQUEST:
                    chatRoomError = M800ChatRoomError.BAD_REQUEST;
                    break;

                case NOT_CONNECTED_SERVER:
                    chatRoomError = M800ChatRoomError.NOT_CONNECTED_SERVER;
                    break;

                case GROUPCHAT_STATE_NOT_CURRENT:
                    chatRoomError = M800ChatRoomError.MUC_STATE_NOT_CURRENT;
                    break;

                case GROUPCHAT_NOT_PERMITTED_MODIFY_GROUP:
                    chatRoomError = M800ChatRoomError.MUC_NOT_PERMITTED_MODIFY_GROUP;
                    break;

                case GROUPCHAT_NOT_PERMITTED_CHANGE_ADMIN:
                    chatRoomError = M800ChatRoomError.MUC_NOT_PERMITTED_CHANGE_ADMIN;
                    break;

                case GROUPCHAT_SUBJECT_EMPTY:
                    chatRoomError = M800ChatRoomError.MUC_SUBJECT_EMPTY;
                    break;

                case GROUPCHAT_SUBJECT_LONG:
                    chatRoomError = M800ChatRoomError.MUC_SUBJECT_LONG;
                    break;

                case GROUPCHAT_ITEM_NOT_FOUND:
                    chatRoomError = M800ChatRoomError.MUC_ITEM_NOT_FOUND;
                    break;

                case GROUPCHAT_NO_MEMBER:
                    chatRoomError = M800ChatRoomError.MUC_NO_MEMBER;
                    break;

                default:
                    chatRoomError = M800ChatRoomError.UNDEFINED;
                    break;
            }
        }

        return chatRoomError;
    }

    /**
     * Only OUTGOING maps to Outgoing. Null and every other direction are reported as Incoming.
     */
    IM800ChatMessage.Direction toDirection(IM800Message.MessageDirection messageDirection) {
        return messageDirection == IM800Message.MessageDirection.OUTGOING ? IM800ChatMessage.Direction.Outgoing : IM800ChatMessage.Direction.Incoming;
    }

    /**
     * INCOMING_INVALID and INVALID both collapse to Invalid, as do null and unlisted statuses, so
     * an invalid status no longer tells whether it was incoming.
     */
    IM800ChatMessage.Status toMessageStatus(IM800Message.MessageStatus messageStatus) {
        IM800ChatMessage.Status status;

        if (messageStatus == null) {
            status = IM800ChatMessage.Status.Invalid;
        } else {
            switch (messageStatus) {
                case INCOMING_INVALID:
                case INVALID:
                    status = IM800ChatMessage.Status.Invalid;
                    break;

                case INCOMING_UNREAD:
                    status = IM800ChatMessage.Status.IncomingUnread;
                    break;

                case INCOMING_READ:
                    status = IM800ChatMessage.Status.IncomingRead;
                    break;

                case OUTGOING_PROCESSING:
                    status = IM800ChatMessage.Status.OutgoingProcessing;
                    break;

                case OUTGOING_DELIVERING:
                    status = IM800ChatMessage.Status.OutgoingDelivering;
                    break;

                case OUTGOING_DELIVERY_FAILED:
                    status = IM800ChatMessage.Status.OutgoingDeliveryFailed;
                    break;

                case OUTGOING_PROCESSING_FAILED:
                    status = IM800ChatMessage.Status.OutgoingProcessingFailed;
                    break;

                case OUTGOING_SERVER_RECEIVED:
                    status = IM800ChatMessage.Status.OutgoingServerReceived;
                    break;

                // OutgoingClientReceived is the one status for which the message wrapper's
                // isDisplayed can return true.
                case OUTGOING_CLIENT_RECEIVED:
                    status = IM800ChatMessage.Status.OutgoingClientReceived;
                    break;

                default:
                    status = IM800ChatMessage.Status.Invalid;
                    break;
            }
        }

        return status;
    }

    /**
     * Reads the stored content type and converts it, replacing a null result with Unsupported. The
     * message itself must not be null.
     */
    IM800ChatMessage.ContentType getContentType(DBChatMessage chatMessage) {
        IM800ChatMessage.ContentType contentType = toContentType(chatMessage.getType());

        return contentType == null ? IM800ChatMessage.ContentType.Unsupported : contentType;
    }

    /**
     * Maps each storage content name to its public type; for example, normal becomes Text and
     * custom_inquiry_terminated becomes CustomTerminated. Null or unlisted names give Unsupported.
     */
    private IM800ChatMessage.ContentType toContentType(IM800Message.MessageContentType messageContentType) {
        IM800ChatMessage.ContentType contentType;

        if (messageContentType == null) {
            contentType = IM800ChatMessage.ContentType.Unsupported;
        } else {
            switch (messageContentType) {
                case normal:
                    contentType = IM800ChatMessage.ContentType.Text;
                    break;

                case groupchat_joined:
                    contentType = IM800ChatMessage.ContentType.GroupChatJoined;
                    break;

                case groupchat_left:
                    contentType = IM800ChatMessage.ContentType.GroupChatLeft;
                    break;

                case groupchat_subject:
                    contentType = IM800ChatMessage.ContentType.GroupChatSubject;
                    break;

                case groupchat_roles_admin:
                    contentType = IM800ChatMessage.ContentType.GroupChatRoleAdmin;
                    break;

                case groupchat_roles_member:
                    contentType = IM800ChatMessage.ContentType.GroupChatRoleMember;
                    break;

                case groupchat_theme:
                    contentType = IM800ChatMessage.ContentType.GroupChatTheme;
                    break;

                case groupchat_image:
                    contentType = IM800ChatMessage.ContentType.GroupChatImage;
                    break;

                case image:
                    contentType = IM800ChatMessage.ContentType.Image;
                    break;

                case json:
                    contentType = IM800ChatMessage.ContentType.Json;
                    break;

                case audio:
                    contentType = IM800ChatMessage.ContentType.Audio;
                    break;

                case video:
                    contentType = IM800ChatMessage.ContentType.Video;
                    break;

                case ephemeral:
                    contentType = IM800ChatMessage.ContentType.Ephemeral;
                    break;

                case youtube:
                    contentType = IM800ChatMessage.ContentType.Youtube;
                    break;

                case youku:
                    contentType = IM800ChatMessage.ContentType.Youku;
                    break;

                case itunes:
                    contentType = IM800ChatMessage.ContentType.Itunes;
                    break;
                    
                case sms:
                    contentType = IM800ChatMessage.ContentType.SMS;
                    break;

                case custom_joined:
                    contentType = IM800ChatMessage.ContentType.CustomJoined;
                    break;

                case custom_inquiry_terminated:
                    contentType = IM800ChatMessage.ContentType.CustomTerminated;
                    break;

                case location:
                    contentType = IM800ChatMessage.ContentType.Location;
                    break;

                case call:
                    contentType = IM800ChatMessage.ContentType.Call;
                    break;

                case file:
                    contentType = IM800ChatMessage.ContentType.File;
                    break;

                default:
                    contentType = IM800ChatMessage.ContentType.Unsupported;
                    break;
            }
        }

        return contentType;
    }

    /**
     * Only CHATSTATES_COMPOSING gives Composing, and any other state is reported as StopComposing.
     * The argument must not be null.
     */
    IM800ChatMessageManager.ChatState toChatState(ChatState elvavoChatState) {
        return elvavoChatState.getState() == MessageElementType.CHATSTATES_COMPOSING ? IM800ChatMessageManager.ChatState.Composing : IM800ChatMessageManager.ChatState.StopComposing;
    }
}
