/*
 * Response counterpart of ElvavoRpcRequest: names its child element "query" with an empty
 * namespace, the same element the request side writes.
 */
package com.elvavo.channel.packet;

public class ElvavoRpcResponse extends ElvavoResponse {
    public static final String CHILD_NAMESPACE = "";
    public static final String CHILD_TYPE = "query";

    /*
     * Override
     */

    @Override
    protected String getChildElementName() {
        return CHILD_TYPE;
    }

    @Override
    protected String getChildElementNamespace() {
        return CHILD_NAMESPACE;
    }
}
