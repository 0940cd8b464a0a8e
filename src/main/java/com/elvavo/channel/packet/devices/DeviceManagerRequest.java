/*
 * RPC request for the "device.manager" node that wraps a MUMSRequest through the superclass
 * constructor and reports a null recipient.
 */
package com.elvavo.channel.packet.devices;

import com.elvavo.channel.packet.ElvavoRpcRequest;
import com.elvavo.management.messages.MUMSRequest;

public class DeviceManagerRequest extends ElvavoRpcRequest {
    private static final String NODE_NAME = "device.manager";

    public DeviceManagerRequest(final MUMSRequest mumsRequest) {
        super(mumsRequest);
    }

    @Override
    protected String getRequest() {
        return NODE_NAME;
    }

    @Override
    public String getRecipient() {
        return null;
    }
}
