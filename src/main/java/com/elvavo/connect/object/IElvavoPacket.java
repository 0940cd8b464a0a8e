package com.elvavo.connect.object;

import com.elvavo.channel.packet.ElvavoPacketError;

/**
 * Packet id, sender, recipient and error, plus a timeout override in milliseconds. from and to may
 * be null.
 */
public interface IElvavoPacket {
    /**
     * Returns the packet's ID value.
     *
     * @return the packet ID.
     */
    String getPacketID();

    /**
     * Returns the account that the packet is being sent from or <tt>null</tt> if not known.
     *
     * @return the account the packet is being sent from.
     */
    String getFrom();

    /**
     * Returns the account that the packet is being sent to or <tt>null</tt> if not known.
     *
     * @return the account that the packet is being sent to.
     */
    String getTo();

    /**
     * Returns the error of the packet.
     *
     * @return the {@link ElvavoPacketError}
     */
    ElvavoPacketError getPacketError();

    /**
     * Set if the packet should use a custom time out.
     * <p>
     * This time is in milliseconds.
     */
    void setCustomTimeout(long customTimeOut);
}
