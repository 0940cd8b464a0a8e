/*
 * Converts Elvavo error forms into M800PacketError values and messages. Elvavo IQ packets,
 * standalone packet errors and numeric Elvavo error codes are each handled by their own overloads.
 * The IQ and numeric paths fall back to UNDEFINED for anything unrecognized. The standalone packet
 * error path returns null when a non-null error has an unknown condition.
 */
package com.m800.sdk.common;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.type.ElvavoError;

public class M800PacketErrorUtil {

    /**
     * A missing IQ, a missing error, or a condition fromCondition does not know all become
     * UNDEFINED, so this overload never returns null.
     */
    public static M800PacketError getM800PacketError(ElvavoIQ elvavoIQ){

        M800PacketError error = null;

        if(elvavoIQ == null || elvavoIQ.getError() == null) {
            error = M800PacketError.UNDEFINED;
        }else {
            error = M800PacketError.fromCondition(elvavoIQ.getError().getCondition());
            if (error == null) {
                error = M800PacketError.UNDEFINED;
            }
        }

        return error;
    }

    /**
     * Returns the server's message as given, which may itself be null. The UNDEFINED description
     * is used only when there is no IQ or no error.
     */
    public static String getM800PacketErrorMessage(ElvavoIQ elvavoIQ){
        String msg = null;

        if(elvavoIQ == null || elvavoIQ.getError() == null) {
            msg = M800PacketError.UNDEFINED.getDescription();
        }else{
            msg = elvavoIQ.getError().getMessage();
        }

        return msg;
    }

    /**
     * A null error gives UNDEFINED, but a non-null error with an unrecognized condition returns
     * null, since fromCondition's result is not replaced here.
     */
    public static M800PacketError getM800PacketError(ElvavoPacketError elvavoPacketError){
        M800PacketError error = elvavoPacketError != null
                              ? M800PacketError.fromCondition(elvavoPacketError.getCondition())
                              : M800PacketError.UNDEFINED;
        return error;
    }

    /**
     * A non-null error's message is returned even if it is null or empty.
     */
    public static String getM800PacketErrorMessage(ElvavoPacketError elvavoPacketError){
        String msg = elvavoPacketError != null
                   ? elvavoPacketError.getMessage()
                   : M800PacketError.UNDEFINED.getDescription();
        return msg;
    }

    /**
     * The numeric code goes through ElvavoError.fromCode before it is mapped.
     */
    public static M800PacketError getM800PacketError(int elvavoErrorCode){
        return fromElvavoError(ElvavoError.fromCode(elvavoErrorCode));
    }

    /**
     * Only these five Elvavo errors have a counterpart. Any other value, or null, becomes
     * UNDEFINED.
     */
    private static M800PacketError fromElvavoError(ElvavoError elvavoError) {
        M800PacketError result;
        if (elvavoError != null) {
            // Each case maps to the same-named constant, so adding an Elvavo error here needs a
            // matching constant in M800PacketError.
            switch (elvavoError) {
                case NO_ERROR:
                    result = M800PacketError.NO_ERROR;
                    break;
                case NETWORK_NOT_AVAILABLE:
                    result = M800PacketError.NETWORK_NOT_AVAILABLE;
                    break;
                case SDK_TIMEOUT:
                    result = M800PacketError.SDK_TIMEOUT;
                    break;
                case BAD_REQUEST:
                    result = M800PacketError.BAD_REQUEST;
                    break;
                case NOT_CONNECTED_SERVER:
                    result = M800PacketError.NOT_CONNECTED_SERVER;
                    break;
                default:
                    result = M800PacketError.UNDEFINED;
                    break;
            }
        } else
            result = M800PacketError.UNDEFINED;
        return result;
    }
}
