/*
 * RPC request for the "credit.earning" node that also names "credit.earning" as its recipient; the
 * node value reaches the query element when ElvavoRpcRequest's constructor calls getRequest.
 */
package com.elvavo.channel.packet.earncredit;

import com.elvavo.channel.packet.ElvavoRpcRequest;

public class EarnCreditRequest extends ElvavoRpcRequest {
    private static final String EARNING_NODE = "credit.earning";
    private static final String EARNING_RECIPIENT = "credit.earning";

    public EarnCreditRequest(final Object request) {
        super(request);
    }

    /*
     * Override
     */

    @Override
    public String getRecipient() {
        return EARNING_RECIPIENT;
    }

    @Override
    protected String getRequest() {
        return EARNING_NODE;
    }
}
