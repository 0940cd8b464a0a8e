package com.elvavo.channel;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.connect.object.IElvavoPacketListener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.ElvavoSSOPacket;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.sasl.SASLMechanism;

/**
 * Pairs a listener with an optional filter and converts accepted Smack packets into IElvavoPacket
 * before delivery.
 */
public class ListenerWrapper {
    private static final String logTag = ListenerWrapper.class.getSimpleName();

    /**
     * Written only in the static block and read afterwards, so the plain HashSet is never modified
     * concurrently.
     */
    private static final Set<Class<? extends Packet>> knownPacketClasses = new HashSet<Class<? extends Packet>>();

    static {
        knownPacketClasses.add(ElvavoSSOPacket.class);
        knownPacketClasses.add(SASLMechanism.Success.class);
        knownPacketClasses.add(SASLMechanism.SASLFailure.class);
        knownPacketClasses.add(SASLMechanism.Challenge.class);
        knownPacketClasses.add(SASLMechanism.Response.class);
    }

    /**
     * Lets a Message be delivered as IElvavoPacket; it cannot be serialized or given a timeout, and
     * toString yields only the packet ID.
     */
    private static class MessageWrapper extends Packet implements IElvavoPacket {
        private MessageWrapper(Message message) {
            super(message);
        }

        @Override
        public ElvavoPacketError getPacketError() {
            XMPPError xmppError = getError();
            return (xmppError == null) ? null : new ElvavoPacketError(xmppError);
        }

        @Override
        public void setCustomTimeout(long timeout) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CharSequence toXML() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return getPacketID();
        }
    }

    public IElvavoPacketListener listener;
    public PacketFilter filter;

    public ListenerWrapper(IElvavoPacketListener callback, PacketFilter filter) {
        this.listener = callback;
        this.filter = filter;
    }

    /**
     * Process the packet and dispatches it to the {@link IElvavoPacketListener}.
     * @param id request id
     * @param packet packet to process.
     * @return Returns true if it is processed.
     */
    public boolean process(String id, Packet packet) {
        boolean processed = false;

        // A null filter accepts every packet.
        if (filter == null || filter.accept(packet)) {
            IElvavoPacket elvavoPacket;

            // Order matters: Presence and Message are wrapped before the IElvavoPacket test, so a
            // presence is rewrapped even if it already implements that interface; IElvavoPacket IQs
            // pass through and only plain IQs are wrapped.
            if (packet instanceof Presence) {
                elvavoPacket = new ElvavoPresence((Presence) packet);
            } else if (packet instanceof Message) {
                Message message = (Message)packet;
                elvavoPacket = new MessageWrapper(message);
            } else if (packet instanceof IElvavoPacket) {
                elvavoPacket = (IElvavoPacket) packet;
            } else if (packet instanceof IQ) {
                elvavoPacket = new ElvavoIQ((IQ) packet);
            } else {
                // Known non-Elvavo packet types are skipped without logging an error
                boolean known = false;
                Iterator<Class<? extends Packet>> iterator = knownPacketClasses.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().isInstance(packet)) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    Log.e(logTag, "The packet is not IElvavoPacket, need to implement: " + packet.getPacketID());
                }
                elvavoPacket = null;
            }

            // Finally, process it
            if (elvavoPacket != null) {
                listener.process(id, elvavoPacket);
                processed = true;
            }
        }
        return processed;
    }

}
