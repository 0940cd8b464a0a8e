package com.m800.sdk.user.contact;

import java.io.Serializable;
import java.util.Date;

/**
 * Immutable: every field is final and there are no setters. The JID and direction identify a
 * request.
 */
public class M800AddContactRequest implements Serializable {

    /**
     * The user's JID which the request is from/to
     */
    private final String JID;

    /**
     * The reason of adding contact
     */
    private final String reason;

    /**
     * The request is received from remote user or sent to remote user
     */
    public enum Direction {Incoming, Outgoing};
    private final Direction direction;

    /**
     * The request creation date is return by server side query request.
     */
    private final Date creationDate;

    /**
     * creationDate stays null. Use this constructor for requests built locally, since only server
     * query results carry a date.
     */
    public M800AddContactRequest(String JID, String reason, Direction direction) {
        this.JID = JID;
        this.reason = reason;
        this.direction = direction;
        this.creationDate = null;
    }

    public M800AddContactRequest(String JID, String reason, Direction direction, Date creationDate) {
        this.JID = JID;
        this.reason = reason;
        this.direction = direction;
        this.creationDate = creationDate;
    }

    public String getJID() {
        return JID;
    }

    public String getReason() {
        return reason;
    }

    public Direction getDirection() {
        return direction;
    }

    /**
     * Null when the request was built with the three-argument constructor.
     */
    public Date getCreationDate() {
        return creationDate;
    }
}
