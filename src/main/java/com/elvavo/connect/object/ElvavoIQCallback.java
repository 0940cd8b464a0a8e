/*
 * Receives the result of an IQ request: a completed response with its id, or an error.
 */
package com.elvavo.connect.object;

import com.elvavo.channel.packet.ElvavoIQ;

public interface ElvavoIQCallback {
    public void complete(String id, ElvavoIQ iqPacket);

    public void error(ElvavoIQ callback);
}
