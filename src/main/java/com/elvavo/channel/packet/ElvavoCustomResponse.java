package com.elvavo.channel.packet;

/**
 * Parsed like ElvavoResponse. Only the element name and namespace differ.
 */
public class ElvavoCustomResponse extends ElvavoResponse {
    public static final String CHILD_NAMESPACE = "urn:m800:xmpp:generic";
    public static final String CHILD_TYPE = "response";

    @Override
    protected String getChildElementName() {
        return CHILD_TYPE;
    }

    @Override
    protected String getChildElementNamespace() {
        return CHILD_NAMESPACE;
    }
}
