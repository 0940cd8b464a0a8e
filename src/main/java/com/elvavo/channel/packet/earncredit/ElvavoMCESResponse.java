/*
 * IQ that holds an MCESResponse body, set after construction. The public constructor marks the
 * packet as RESULT, while the package-private one builds from an existing IQ and leaves the body
 * null until setResponseBody.
 */
package com.elvavo.channel.packet.earncredit;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.management.messages.MCESResponse;

import org.jivesoftware.smack.packet.IQ;

public class ElvavoMCESResponse extends ElvavoIQ {
    private MCESResponse responseBody;

    public ElvavoMCESResponse() {
        super.setType(IQ.Type.RESULT);
    }

    ElvavoMCESResponse(IQ packet) {
        super(packet);
    }

    public MCESResponse getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(MCESResponse responseBody) {
        this.responseBody = responseBody;
    }
}
