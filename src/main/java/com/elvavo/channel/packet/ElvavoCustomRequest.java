package com.elvavo.channel.packet;

/**
 * Sends jsonBody as given, not serialized, inside ElvavoRequest's CDATA wrapping under its own
 * element and namespace.
 */
public class ElvavoCustomRequest extends ElvavoRequest {
    private static final String ELEMENT_NAME = "request";

    private static final String NAMESPACE = "urn:m800:xmpp:generic";

    private String jsonBody;

    public ElvavoCustomRequest(String jsonBody) {
        this.jsonBody = jsonBody;
    }

    @Override
    protected String getChildElementName() {
        return ELEMENT_NAME;
    }

    @Override
    protected String getChildElementNamespace() {
        return NAMESPACE;
    }

    @Override
    String getJsonBody() {
        return jsonBody;
    }
}
