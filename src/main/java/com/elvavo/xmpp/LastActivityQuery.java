/*
 * Builds an XMPP Last Activity request: the no-argument form is a GET IQ whose child is an empty
 * query in the jabber:iq:last namespace.
 */
package com.elvavo.xmpp;

import com.elvavo.channel.packet.ElvavoIQ;

import org.jivesoftware.smack.packet.IQ;

public class LastActivityQuery extends ElvavoIQ {

    public static final String XMLNS = "jabber:iq:last";
    public static final String NAME = "query";

    public LastActivityQuery() {
        setType(Type.GET);
    }

    public LastActivityQuery(IQ iq) {
        super(iq);
    }

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"jabber:iq:last\" />";
    }
}
