package com.elvavo.connect.object;

/**
 * Receives each packet together with a subId string.
 */
public interface IElvavoPacketListener {
    /**
     * callback to check responses from ElvavoIQ.
     */
    void process(String subId, IElvavoPacket packet);
}
