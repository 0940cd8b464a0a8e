/*
 * Describes a chat message as a set of getters, along with nested types for file details, inline
 * data, status, message type, content type and direction. The enums' fromString methods turn
 * stored names back into constants, each falling back to a default on unknown or null input.
 * MessageContentType also classifies its constants as control, chat, call or media types.
 */
package com.elvavo.chat.message;

import java.util.Date;

public interface IM800Message {

    interface FileInfo {
        String getUrl();

        String getMimeType();

        String getCreationDate();

        String getExpiration();

        String getName();
        
        long getSize();

        float getDuration();

        String getThumbnailCid();
    }

    interface InnerData {
        String getCid();

        String getData();

        String getType();

        String getMaxAge();
        
        long getFileSize();
    }

    enum MessageStatus {
        INVALID, INCOMING_UNREAD, INCOMING_READ, OUTGOING_PROCESSING, OUTGOING_PROCESSING_FAILED,
        OUTGOING_DELIVERING, OUTGOING_DELIVERY_FAILED, OUTGOING_SERVER_RECEIVED, OUTGOING_CLIENT_RECEIVED,
        INCOMING_INVALID;

        /**
         * An unknown or null name prints the stack trace and gives INVALID instead of throwing.
         */
        public static MessageStatus fromString(String name) {
            MessageStatus status = MessageStatus.INVALID;

            try {
                status = MessageStatus.valueOf(name);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return status;
        }
    }

    enum MessageType {
        normal, chat, groupchat, headline, custom, error;

        /**
         * Falls back to normal when the name does not match a constant.
         */
        public static MessageType fromString(String name) {
            MessageType type = MessageType.normal;

            try {
                type = MessageType.valueOf(name);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return type;
        }
    }

    enum MessageContentType {
        normal, groupchat_joined, groupchat_left, groupchat_subject,
        groupchat_roles_admin, groupchat_roles_member, groupchat_theme,
        groupchat_property, groupchat_image, sticker, animation, image,
        feature, unsupport, error, json, audio, video, ephemeral, youtube, youku, itunes, voice_sticker, sms, custom_joined, custom_inquiry_terminated, location, call, file, push;

        /**
         * Every content type except feature, unsupport, error, call and push counts as a chat
         * type.
         */
        private static final MessageContentType[] chatContentTypes = {
                normal, groupchat_joined, groupchat_left, groupchat_subject,
                groupchat_roles_admin, groupchat_roles_member, groupchat_theme,
                groupchat_property, groupchat_image, sticker, animation, image,
                json, audio, video, ephemeral, youtube, youku, itunes, voice_sticker, sms, custom_joined, custom_inquiry_terminated, location, file
        };

        private static final MessageContentType[] callContentTypes = {
                call
        };

        /**
         * A parenthesized, quoted list of the eight groupchat control types, usable as an IN list
         * in a selection. It holds the same types as the ordinal range in isControlMessage, but
         * not custom_joined or custom_inquiry_terminated.
         */
        private static final String controlMessageSelection = "('" + MessageContentType.groupchat_image.name() + "','"
                + MessageContentType.groupchat_joined.name() + "','"
                + MessageContentType.groupchat_left.name() + "','"
                + MessageContentType.groupchat_property.name() + "','"
                + MessageContentType.groupchat_roles_admin.name() + "','"
                + MessageContentType.groupchat_roles_member.name() + "','"
                + MessageContentType.groupchat_subject.name() + "','"
                + MessageContentType.groupchat_theme.name() + "')";

        /**
         * An unknown or null name is reported and read as normal.
         */
        public static MessageContentType fromString(String name) {
            MessageContentType type = MessageContentType.normal;

            try {
                type = MessageContentType.valueOf(name);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return type;
        }

        public static MessageContentType[] getChatTypes() {
            return chatContentTypes;
        }

        public static MessageContentType[] getCallTypes() {
            return callContentTypes;
        }

        /**
         * Relies on declaration order: the eight constants from groupchat_joined through
         * groupchat_image count, so reordering them or inserting a constant inside that span
         * changes the result. custom_joined and custom_inquiry_terminated are added by name.
         */
        public boolean isControlMessage() {
            return (this.compareTo(groupchat_joined) >= 0 && this.compareTo(groupchat_image) <= 0) || this == MessageContentType.custom_joined || this == MessageContentType.custom_inquiry_terminated;
        }

        public static String getControlMessageSelectionString() {
            return controlMessageSelection;
        }

        /**
         * Eleven types count as media. Location, sms, normal, call and the control types do not.
         */
        public boolean isMediaType() {
            switch (this) {
                case image:
                case ephemeral:
                case sticker:
                case voice_sticker:
                case animation:
                case video:
                case audio:
                case youtube:
                case youku:
                case itunes:
                case file:
                    return true;

                default:
                    return false;
            }
        }
    }

    enum MessageDirection {
        OUTGOING, INCOMING;

        /**
         * Indexes by ordinal, so 0 gives OUTGOING and 1 gives INCOMING. Anything outside 0 to 1,
         * such as 2 or -1, gives null instead of throwing. This overloads the built-in
         * valueOf(String) rather than replacing it.
         */
        public static MessageDirection valueOf(int value) {
            if (values().length > value && value >= 0) {
                return values()[value];
            }

            return null;
        }
    }

    String getMessageId();

    String getRoomId();

    Date getCreationDate();

    String getBody();

    String getFileLocalPath();

    Double getGeoLatitude();

    Double getGeoLongitude();

    MessageContentType getContentType();

    MessageDirection getDirection();

    MessageStatus getStatus();
}
