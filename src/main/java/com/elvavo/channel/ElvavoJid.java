package com.elvavo.channel;

import com.google.common.base.Preconditions;
import com.elvavo.Log;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the three parts of an XMPP address. Any part may be null, and the text forms skip null
 * parts.
 */
public class ElvavoJid {

    private static final String LOG_TAG = "ElvavoJid";

    private String username = null;
    private String carrierName = null;
    private String resource = null;


    /**
     * ElvavoJid() parses a full JID of the form username@carrierName/resource
     *
     * @param fullJid - IN the full JID to parse.
     */
    public ElvavoJid(String fullJid) {
        // A null argument throws NullPointerException here, before any parsing.
        Preconditions.checkNotNull(fullJid);
        fullJid = fullJid.trim();

        int atIndex = fullJid.indexOf('@');

        // With no '@' all three parts stay null, so toString() returns an empty string.
        if (-1 != atIndex) { //ignore if '@' not found.
            // A leading or trailing '@' is only logged. The object is still built with every part
            // null.
            if (atIndex == 0 || atIndex == fullJid.length() - 1) {
                Log.e(LOG_TAG, "XMPP Address should have username and carrier at least");
            } else {
                String fullJidNoUsername = fullJid.substring(0, atIndex);
                username = fullJidNoUsername;
                String fullJidNoAt = fullJid.substring(atIndex + 1);
                //find the next '/' index from from after the '@' index
                int slashIndex = fullJidNoAt.indexOf('/');

                //if no '/' found then, only check for carrierName
                if (-1 == slashIndex) {
                    // Everything after the first '@' becomes the carrier, e.g. "u@c" gives
                    // carrierName "c" and a null resource.
                    carrierName = fullJidNoAt;
                } else {
                    // if '/' found then extract carrier and resource from either of side '/'.
                    carrierName = fullJidNoAt.substring(0, slashIndex);
                    // A trailing slash leaves resource null: "u@c/" yields carrierName "c". Later
                    // slashes stay in the resource, so "u@c/a/b" gives resource "a/b".
                    if (slashIndex != fullJidNoAt.length() - 1) {
                        resource = fullJidNoAt.substring(slashIndex + 1);
                    }
                }
            }
        }
    }

    /**
     * ElvavoJid(username, carrierName) is one of the constructor
     *
     * @param username    - IN form the username
     * @param carrierName - IN form the carrierName
     */
    public ElvavoJid(String username, String carrierName) {
        this.username = username;
        this.carrierName = carrierName;
    }

    /**
     * ElvavoJid(username, carrierName, resource) is one of the constructor
     *
     * @param username    - IN form the username
     * @param carrierName - IN form the carrierName
     * @param resource    - IN form the resource
     */
    public ElvavoJid(String username, String carrierName, String resource) {
        this.username = username;
        this.carrierName = carrierName;
        this.resource = resource;
    }

    /**
     * fromString() will take in a string and return a Elvavo Jid
     * simply converts to a ElvavoJid type whatever fullJid details
     * passed in
     *
     * @param strJid - IN form the fullJid strJid
     * @return - returns whatever fullJid actually passed in to ElvavoJid type
     */
    @Nonnull
    public static ElvavoJid fromString(String strJid) {
        return new ElvavoJid(strJid);
    }

    /**
     * toString() override the toString in java Object to simply combine all the
     * information in eche attribute into a string
     *
     * @return - returns a string of the combined fullJid
     */
    @Override
    @Nonnull
    public String toString() {

        // Null parts are left out together with their separators, so a JID with only carrierName
        // "c" prints as "@c".
        String strRet = "";
        if (null != username)
            strRet += username;

        if (null != carrierName) {

            strRet += "@" + carrierName;
        }

        if (null != resource) {

            strRet += "/" + resource;
        }
        return strRet;
    }

    /**
     * toBareJid() will will strip out any resource, leaving only
     * the bareJid of the fullJid
     *
     * @return - returns a bareJid of the fullJid
     */
    @Nonnull
    public String toBareJid() {
        String strRet = "";
        if (null != username)
            strRet += username;

        if (null != carrierName) {

            strRet += "@" + carrierName;
        }

        return strRet;
    }

    /**
     * equals() compares the full JID string, ignoring case
     *
     * @return - returns a true or false. Shows whether fullJid passed in matches the fullJid of itself
     */
    public boolean equals(String jid) {
        // Compares against the full text form, resource included. This takes a String, so it plays
        // no part in Object.equals.
        return (this.toString().equalsIgnoreCase(jid));
    }

    /**
     * Parses the argument first, so a null string throws. Only username and carrier are compared,
     * ignoring case.
     */
    public boolean equalsIgnoreResource(String jid) {
        ElvavoJid elvavoJid = new ElvavoJid(jid);
        return (this.toBareJid().equalsIgnoreCase(elvavoJid.toBareJid()));
    }

    public boolean equalsIgnoreResource(ElvavoJid jid) {
        return (this.toBareJid().equalsIgnoreCase(jid.toBareJid()));
    }

    /**
     * @return the username
     */
    @Nullable
    public String getUsername() {
        return username;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the resource
     */
    @Nullable
    public String getResource() {
        return resource;
    }

    /**
     * @param resource the resource to set
     */
    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * @return the carrierName
     */
    @Nullable
    public String getCarrierName() {
        return carrierName;
    }

    /**
     * @param carrierName the carrierName to set
     */
    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }


}
