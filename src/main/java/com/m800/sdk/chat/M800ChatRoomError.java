package com.m800.sdk.chat;

/**
 * Enumeration of the errors thrown for chat room operations
 */
public enum M800ChatRoomError {
    /**
     * Operation successful
     */
    NO_ERROR(0, "No Error"),
    /**
     * Undefined error
     */
    UNDEFINED(10, "Error Undefined"),
    /**
     * A parameter provided is invalid
     */
    INVALID_PARAMETER(20, "Please check if the provided parameters is correct."),
    /**
     * Network is not available
     */
    NETWORK_NOT_AVAILABLE(30, "Please check if the connection is stable."),
    /**
     * Invalid request
     */
    INVALID_REQUEST(40, "The request is invalid"),

    /**
     * the operation is timeout.
     */
    SDK_TIMEOUT(50, "SDK Operation timeout"),


    /**
     * User not authorized
     */
    UNAUTHORIZED_USER(60, "Please check if the user is already sign up."),

    /**
     * Bad Request Error. The request from client is not correct.
     */
    BAD_REQUEST(70, "The request is not correct", "bad-request"),

    /**
     * Forbidden. The request is forbidden.
     */
    FORBIDDEN_REQUEST(70, "The request is forbidden", "forbidden"),

    /**
     * Internal Server Error.
     */
    INTERNAL_SERVER_ERROR(80, "Internal server error", "internal-server-error"),

    /**
     * Not connected to server.
     */
    NOT_CONNECTED_SERVER(90, "Server is disconnected."),

    /**
     * Item not found.
     */
    ITEM_NOT_FOUND(100, "item not found", "item-not-found"),

    /**
     * No condition is given here or for FILE_UPLOAD_FAILURE, so getCondition() returns null for
     * both.
     */
    IMAGE_FILE_TOO_LARGE(110, "image file too large"),

    FILE_UPLOAD_FAILURE(120, "upload failure"),
    /**
     * The kicked users are not members.
     */
    MUC_INVALID_KICK_REQUEST(2000, "The kicked users are not members.", "bad-request"),
    /**
     * Not the current state of group.
     */
    MUC_STATE_NOT_CURRENT(2010, "Group state not current"),
    /**
     * Not permitted to modify the group.
     */
    MUC_NOT_PERMITTED_MODIFY_GROUP(2020, "Not permitted to modify the group"),

    /**
     * Not permitted to change admin.
     */
    MUC_NOT_PERMITTED_CHANGE_ADMIN(2030, "Not permitted to change member permissions"),

    /**
     * Subject is empty.
     */
    MUC_SUBJECT_EMPTY(2040, "The group subject should not be empty"),

    /**
     * Subject is too long.
     */
    MUC_SUBJECT_LONG(2050, "The subject is too long."),

    /**
     * Group chat room is not found.
     */
    MUC_ITEM_NOT_FOUND(2060, "The group 'the-group' does not exist"),

    /**
     * Chat room has no member.
     */
    MUC_NO_MEMBER(2070, "No any members in chat room"),

    /**
     * Chat room has too few members.
     */
    MUC_TOO_FEW_MEMBERS(2090, "Please invite more members to join this chat room."),

    /**
     * The group theme is empty.
     */
    MUC_THEME_EMPTY(2110, "The group theme should not be empty"),

    /**
     * The group theme ID is invalid.
     */
    MUC_THEME_INVALID(2120, "Length of theme id should be between 1-100, only allow english charater, number and underscore."),

    /**
     * Codes are grouped by range: 2000s for group chat, 3000s for SMS, 4000s for forwarding, 5000s
     * for resending.
     */
    SMS_NO_RATE(3000, "There is not SMS rate found in the rate table for the input number."),

    /**
     * The chat message could not be found when forwarding the chat message.
     */
    FORWARD_MESSAGE_NOT_FOUND(4000, "Cannot find chat message with provided messageID"),

    /**
     * The chat room could not be found when forwarding the chat message.
     */
    FORWARD_CHAT_ROOM_NOT_FOUND(4001, "Cannot find chat room with provided roomID"),

    /**
     * The chat room is disallowed to send the message.
     */
    FORWARD_INVALID_ROOM(4002, "Cannot forward the chat message to the chat room"),

    /**
     * The message is disallowed to send to the chat room.
     */
    FORWARD_INVALID_MESSAGE(4003, "Cannot forward the chat message"),

    /**
     * The chat message could not be found when resending the chat message.
     */
    RESEND_MESSAGE_NOT_FOUND(5000, "Cannot find chat message with provided messageID"),

    /**
     * The message is disallowed to be resent.
     */
    RESEND_INVALID_MESSAGE(5001, "Cannot resend the chat message");




    /**
     * Only the constructors assign these fields, so each constant keeps the values it was declared
     * with.
     */
    private int code;
    private String description;
    private String condition;

    /**
     * Leaves condition null, so constants built this way, such as NO_ERROR, return null from
     * getCondition().
     */
    M800ChatRoomError(int code, String description){
        this.code = code;
        this.description = description;
    }

    M800ChatRoomError(int code, String description, String condition){
        this.code = code;
        this.description = description;
        this.condition = condition;
    }

    /**
     * Get exceptional specific presentation
     * @return string of the condition
     */
    public String getCondition(){
        // Null unless the constant was declared with three arguments.
        return condition;
    }


    /**
     * Get detail description of the exception.
     * @return description
     */
    public String getDescription(){
        // FORWARD_MESSAGE_NOT_FOUND and RESEND_MESSAGE_NOT_FOUND share the same text, so a
        // description does not identify a constant.
        return description;
    }

    /**
     * Get code of the exception.
     * @return code
     */
    public int code(){
        // Codes are not unique: BAD_REQUEST and FORBIDDEN_REQUEST both return 70, so compare
        // constants rather than codes when the difference matters.
        return code;
    }
}
