/*
 * Base IQ for the app's packets: it adds a custom timeout, a map of child-element attributes and a
 * conversion of any XMPP error into ElvavoPacketError. Subclasses override the hooks for child
 * XML, recipient, child element name and namespace; here all of them return null, so a bare
 * ElvavoIQ has no child element. The public copy constructor and newIQError build plain instances,
 * and other kinds come from subclasses.
 */
package com.elvavo.channel.packet;

import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.type.ElvavoError;

import java.util.Map;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;

public class ElvavoIQ extends IQ implements IElvavoPacket {

    private Map<String,String> childElementAttributes;

    /**
     * Stays -1 until setCustomTimeout is called; the setter accepts any value without checking.
     */
    private long customTimeout = -1;

    protected ElvavoIQ() {
        super();
    }

    /**
     * Copies id, addressing, type and error from another IQ; child content and extensions are not
     * copied, and the custom timeout stays -1.
     */
    public ElvavoIQ(IQ iq) {
        super();
        setPacketID(iq.getPacketID());
        setTo(iq.getTo());
        setFrom(iq.getFrom());
        setType(iq.getType());
        setError(iq.getError());
    }

    public static ElvavoIQ newIQError(ElvavoError errorCode) {
        ElvavoIQ errIQ = new ElvavoIQ();
        errIQ.setType(IQ.Type.ERROR);
        // The error is already an ElvavoPacketError, so getPacketError later returns this same
        // object with its Connect domain and code.
        errIQ.setError(new ElvavoPacketError(errorCode));
        return errIQ;
    }

    @Nullable
    @Override
    public String getChildElementXML() {
        return null;
    }

    protected String getRecipient() {
        return null;
    }

    protected String getChildElementNamespace() {
        return null;
    }

    protected String getChildElementName() {
        return null;
    }

    /**
     * Returns null when there is no error. A plain XMPPError is wrapped in a new ElvavoPacketError
     * on every call.
     */
    @Override
    public ElvavoPacketError getPacketError() {
        ElvavoPacketError packetError = null;
        XMPPError error = getError();
        if (error != null) {
            // Errors set by newIQError take this branch and are returned as is rather than wrapped
            // again.
            if (error instanceof ElvavoPacketError) {
                packetError = (ElvavoPacketError)error;
            }
            else {
                packetError = new ElvavoPacketError(error);
            }
        }
        return packetError;
    }

    @Override
    public void setCustomTimeout(long customTimeout) {
        this.customTimeout = customTimeout;
    }

    public ElvavoPacketType getPacketType() {
        // Maps the IQ type by name, e.g. IQ.Type.SET gives SET; see ElvavoPacketType.fromType for
        // the NONE fallback.
        return ElvavoPacketType.fromType(this.getType());
    }

    public long getCustomTimeout() {
        return customTimeout;
    }

    public Map<String, String> getChildElementAttributes() {
        // Returns the stored map itself, which is null until set.
        return childElementAttributes;
    }

    public void setChildElementAttributes(Map<String, String> childElementAttributes) {
        this.childElementAttributes = childElementAttributes;
    }
}
