/*
 * GET IQ asking for stored offline messages: its child is an offline element in the offline
 * protocol namespace holding an empty fetch element. The built XML is logged at debug level each
 * time it is produced.
 */
package com.elvavo.channel.packet;

import com.elvavo.Log;

import org.jivesoftware.smack.packet.IQ;

public class ElvavoOfflineFetchRequest extends ElvavoIQ {

    public static final String XMLNS_OFFLINE = "http://jabber.org/protocol/offline";

    public ElvavoOfflineFetchRequest() {
        this.setType(IQ.Type.GET);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append("offline").append(" xmlns='").append(XMLNS_OFFLINE).append("'>");
        sb.append("<fetch/>");
        sb.append("</").append("offline").append(">");

        String message = sb.toString();
        Log.d("ElvavoOfflineFetchRequest", String.format("iq to send:%s", message));
        return message;
    }
}
