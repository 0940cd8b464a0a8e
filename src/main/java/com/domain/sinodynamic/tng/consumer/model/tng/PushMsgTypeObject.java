/*
 * Serializable push message type record with an id, a message name, a code and a redirect target.
 * Setters return this for chaining, and the three constants name the redirect values.
 */
package com.domain.sinodynamic.tng.consumer.model.tng;

import java.io.Serializable;

public class PushMsgTypeObject implements Serializable {

    /**
     * These are candidate values for redirect. setRedirect accepts any string, so redirect is not
     * limited to them.
     */
    public static final String REDIRECT_ANIMATION = "ANIMATION";
    public static final String REDIRECT_CONSUMER_MESSAGE = "CONSUMER_MESSAGE";
    public static final String REDIRECT_ACTIVITY_HISTORY = "ACTIVITY_HISTORY";

    /**
     * id defaults to 0 and the strings to null until they are set.
     */
    private long id;
    private String messageName;
    private String code;
    private String redirect;

    public long getId() {
        return id;
    }

    public PushMsgTypeObject setId(long id) {
        this.id = id;
        return this;
    }

    public String getMessageName() {
        return messageName;
    }

    public PushMsgTypeObject setMessageName(String messageName) {
        this.messageName = messageName;
        return this;
    }

    public String getCode() {
        return code;
    }

    public PushMsgTypeObject setCode(String code) {
        this.code = code;
        return this;
    }

    public String getRedirect() {
        return redirect;
    }

    /**
     * The value is stored exactly as passed. Comparing it with the constants above is up to the
     * caller.
     */
    public PushMsgTypeObject setRedirect(String redirect) {
        this.redirect = redirect;
        return this;
    }

    @Override
    public String toString() {
        return "PushMsgTypeObject{" +
                "id=" + id +
                ", messageName='" + messageName + '\'' +
                ", code='" + code + '\'' +
                ", redirect='" + redirect + '\'' +
                '}';
    }
}
