/*
 * Lists chat room errors, each with a numeric code, an English description and, for some, a server
 * condition string. Codes are grouped by range: general errors below 2000, group chat from 2000,
 * SMS at 3000, forwarding from 4000, resending from 5000, and 9001 for a custom unknown error.
 * Callers read the three values through the getters, and nothing is computed from them.
 */
package com.domain.sinodynamic.tng.consumer.model.im.error;

public enum ChatRoomError {
    NO_ERROR(0, "No Error"),

    /** Undefined error */
    UNDEFINED(10, "Error Undefined"),
    INVALID_PARAMETER(20, "Please check if the provided parameters is correct."),
    NETWORK_NOT_AVAILABLE(30, "Please check if the connection is stable."),
    INVALID_REQUEST(40, "The request is invalid"),
    SDK_TIMEOUT(50, "SDK Operation timeout"),
    UNAUTHORIZED_USER(60, "Please check if the user is already sign up."),

    BAD_REQUEST(70, "The request is not correct", "bad-request"),
    FORBIDDEN_REQUEST(70, "The request is forbidden", "forbidden"),
    INTERNAL_SERVER_ERROR(80, "Internal server error", "internal-server-error"),
    NOT_CONNECTED_SERVER(90, "Server is disconnected."),
    ITEM_NOT_FOUND(100, "item not found", "item-not-found"),
    IMAGE_FILE_TOO_LARGE(110, "image file too large"),
    FILE_UPLOAD_FAILURE(120, "upload failure"),

    MUC_INVALID_KICK_REQUEST(2000, "The kicked users are not members.", "bad-request"),
    MUC_STATE_NOT_CURRENT(2010, "Group state not current"),
    MUC_NOT_PERMITTED_MODIFY_GROUP(2020, "Not permitted to modify the group"),
    MUC_NOT_PERMITTED_CHANGE_ADMIN(2030, "Not permitted to change member permissions"),
    MUC_SUBJECT_EMPTY(2040, "The group subject should not be empty"),
    MUC_SUBJECT_LONG(2050, "The subject is too long."),
    MUC_ITEM_NOT_FOUND(2060, "The group 'the-group' does not exist"),
    MUC_NO_MEMBER(2070, "No any members in chat room"),
    MUC_TOO_FEW_MEMBERS(2090, "Please invite more members to join this chat room."),
    MUC_THEME_EMPTY(2110, "The group theme should not be empty"),
    MUC_THEME_INVALID(2120, "Length of theme id should be between 1-100, only allow english charater, number and underscore."),

    SMS_NO_RATE(3000, "There is not SMS rate found in the rate table for the input number."),

    /** Start forward message error */
    FORWARD_MESSAGE_NOT_FOUND(4000, "Cannot find chat message with provided messageID"),
    FORWARD_CHAT_ROOM_NOT_FOUND(4001, "Cannot find chat room with provided roomID"),
    FORWARD_INVALID_ROOM(4002, "Cannot forward the chat message to the chat room"),
    FORWARD_INVALID_MESSAGE(4003, "Cannot forward the chat message"),
    /** End forward message error */

    /** Start resend message error */
    RESEND_MESSAGE_NOT_FOUND(5000, "Cannot find chat message with provided messageID"),
    RESEND_INVALID_MESSAGE(5001, "Cannot resend the chat message"),
    /** End resend message error */

    UNKNOWN_ERROR(9001, "Custom unknown error"),
    /**
     * The lone semicolon ends the constant list so that fields and constructors can follow it; new
     * constants go above it.
     */
    ;

    private int code;
    private String description; // english description
    /**
     * Null for constants built with the two-argument constructor, and set only on constants that
     * pass a third string, such as "bad-request" or "item-not-found".
     */
    private String condition;

    ChatRoomError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Used by constants that carry a condition; "bad-request" is given to both BAD_REQUEST and
     * MUC_INVALID_KICK_REQUEST, so a condition alone does not pick out one constant.
     */
    ChatRoomError(int code, String description, String condition) {
        this.code = code;
        this.description = description;
        this.condition = condition;
    }

    /**
     * Returns null for most constants, for example NETWORK_NOT_AVAILABLE, so callers must check
     * for null before comparing.
     */
    public String getCondition() {
        return condition;
    }

    public String getDescription() {
        return description;
    }

    public int code() {
        return code;
    }

}
