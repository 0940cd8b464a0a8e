/*
 * RPC request named "store" that carries any Serializable body; the constructor picks the IQ type
 * from the body's class.
 */
package com.elvavo.channel.packet.store;

import com.elvavo.channel.packet.ElvavoRpcRequest;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;

import java.io.Serializable;

import org.jivesoftware.smack.packet.IQ;

public class StoreFrontRequest<T extends Serializable> extends ElvavoRpcRequest {

    private static final String storeName = "store";

    public StoreFrontRequest(T jsonBody, ElvavoConnectConfiguration connectConfiguration) {
        super(jsonBody);
        // A StoreRequest body gets this packet's ID as its requestId, plus the configured
        // application key and user language, and is sent as SET; any other body is sent unchanged
        // as RESULT.
        if (jsonBody instanceof StoreRequest) {
            StoreRequest request = (StoreRequest) jsonBody;
            request.setRequestId(getPacketID());
            request.setApplicationKey(connectConfiguration.getApplicationKey());
            request.setLanguage(connectConfiguration.getUserLanguage());
            setType(IQ.Type.SET);
        } else {
            setType(IQ.Type.RESULT);
        }
    }

    @Override
    protected String getRequest() {
        return storeName;
    }
}
