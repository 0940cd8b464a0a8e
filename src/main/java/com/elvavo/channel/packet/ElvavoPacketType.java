/*
 * Mirrors the IQ types, plus NONE as a fallback.
 */
package com.elvavo.channel.packet;

import org.jivesoftware.smack.packet.IQ;

public enum ElvavoPacketType {
    NONE, GET, SET, RESULT, ERROR;

    public static ElvavoPacketType fromType(IQ.Type type) {
        assert (type != null);
        ElvavoPacketType packetType;
        try {
            // Matches by upper-cased name, e.g. "result" gives RESULT; a name with no match gives
            // NONE. With assertions off, a null type throws inside the try and also yields NONE.
            packetType = ElvavoPacketType.valueOf(type.toString().toUpperCase());
        } catch (Exception e) {
            packetType = NONE;
        }
        return packetType;
    }
}
