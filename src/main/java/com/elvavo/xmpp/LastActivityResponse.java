/*
 * Carries the seconds value of a Last Activity reply and renders it as a query element in the
 * jabber:iq:last namespace with a seconds attribute, zero unless setSeconds is called.
 */
package com.elvavo.xmpp;

import android.util.Xml;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;

import java.io.StringWriter;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlSerializer;

public class LastActivityResponse extends ElvavoIQ {

    private long seconds = 0L;

    public LastActivityResponse() {
        super();
    }

    public LastActivityResponse(IQ iq) {
        super(iq);
    }

    @Override
    public String getChildElementXML() {
        // Uses the namespace and element name from LastActivityQuery. If serialization throws, the
        // error is logged and whatever was written so far is returned, which may be empty.
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startTag(LastActivityQuery.XMLNS, LastActivityQuery.NAME);
            xmlSerializer.attribute("", "seconds", String.valueOf(seconds));
            xmlSerializer.endTag(LastActivityQuery.XMLNS, LastActivityQuery.NAME);
            xmlSerializer.flush();
        } catch (Exception e) {
            Log.e("ElvavoConnect", e.getMessage(), e);
        }
        return stringWriter.toString();
    }

    public long getSeconds() {
        return seconds;
    }

    public void setSeconds(long seconds) {
        this.seconds = seconds;
    }
}
