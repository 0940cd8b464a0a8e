/*
 * Error codes for packet-level SDK operations. Each constant has a numeric code and a description.
 * Local SDK errors use multiples of ten and have no condition. The XMPP errors use codes ending in
 * five and carry the XMPP condition name. fromCondition turns a condition string from a server
 * error into the matching constant.
 */
package com.m800.sdk.common;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public enum M800PacketError {
    NO_ERROR(0, "No Error"),
    UNDEFINED(10, "Undefined"),
    INVALID_PARAMETER(20, "Invalid parameter"),
    NETWORK_NOT_AVAILABLE(30, "No network connection available"),
    INVALID_REQUEST(40, "The request is invalid"),
    SDK_TIMEOUT(50, "SDK operation timeout"),
    UNAUTHORIZED_USER(60, "The user is not signed up"),
    NOT_CONNECTED_SERVER(70, "Server is disconnected."),
    IMAGE_FILE_TOO_LARGE(80, "image file too large"),
    FILE_UPLOAD_FAILURE(90, "upload failure"),
    INVALID_RESPONSE(100, "The response is invalid"),
    //XMPP Buildin Error
    BAD_REQUEST(5,"The request is not correct","bad-request"),
    FORBIDDEN_REQUEST(15,"The request is forbidden","forbidden"),
    INTERNAL_SERVER_ERROR(25,"Internal server error","internal-server-error"),
    SUBSCRIPTION_REQUIRED(35,"Service is not subscribed","subscription-required"),
    ITEM_NOT_FOUND(45,"Item not found","item-not-found")
    ;


    private int code;
    private String description;
    /**
     * Null for every constant built with the two-argument constructor, that is, all the non-XMPP
     * errors.
     */
    private String condition;

    private M800PacketError(int code, String description){
        this.code = code;
        this.description = description;
    }

    private M800PacketError(int code, String description, String condition){
        this.code = code;
        this.description = description;
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }

    public String getDescription() {
        return description;
    }

    public int code(){
        return code;
    }

    /**
     * Only the constants with a non-null condition are listed. Scanning all values() would call
     * equalsIgnoreCase on a null condition and throw.
     */
    private static final List<M800PacketError> errorsWithCondition;
    static {
        errorsWithCondition = new ArrayList<>();
        errorsWithCondition.add(BAD_REQUEST);
        errorsWithCondition.add(FORBIDDEN_REQUEST);
        errorsWithCondition.add(INTERNAL_SERVER_ERROR);
        errorsWithCondition.add(SUBSCRIPTION_REQUIRED);
        errorsWithCondition.add(ITEM_NOT_FOUND);
    }

    /**
     * Matches ignoring case, so "Forbidden" gives FORBIDDEN_REQUEST. Null, empty and unknown
     * conditions all return null, so callers must supply their own fallback.
     */
    public static M800PacketError fromCondition(String condition) {
        if(!TextUtils.isEmpty(condition)) {
            for(M800PacketError error : errorsWithCondition) {
                if(error.getCondition().equalsIgnoreCase(condition)) {
                    return error;
                }
            }
        }

        return null;
    }

}
