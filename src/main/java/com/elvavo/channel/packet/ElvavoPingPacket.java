package com.elvavo.channel.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * XMPP ping (urn:xmpp:ping). A new packet is a result, the channel's answer to the server's ping
 * (same id, no child); the provider's parsed packet takes the received type, and a get carries
 * the ping child.
 */
public class ElvavoPingPacket extends IQ {

    public static final String ELEMENT = "ping";
    public static final String NAMESPACE = "urn:xmpp:ping";

    public ElvavoPingPacket() {
        super();
        setType(Type.RESULT);
    }

    @Override
    public String getChildElementXML() {
        return getType() == Type.GET ? "<" + ELEMENT + " xmlns='" + NAMESPACE + "'/>" : null;
    }
}
