/*
 * Builds request packets whose child element is an empty-namespace "query" carrying a "node"
 * attribute. Each subclass supplies the node value through getRequest, and both constructors store
 * it as the child element's attributes right after the superclass constructor runs.
 */
package com.elvavo.channel.packet;

import java.util.HashMap;
import java.util.Map;

public abstract class ElvavoRpcRequest extends ElvavoRequest {
    public static final String NAME = "query";

    private static final String EMPTY_NAMESPACE = "";
    private static final String NODE_KEY = "node";

    protected ElvavoRpcRequest() {
        super();
        // getRequest is called from the constructor, before any subclass field is assigned, so
        // overrides must not depend on instance fields; the shown subclasses return static
        // constants.
        putNodeAttribute();
    }

    protected ElvavoRpcRequest(final Object request) {
        super(request);
        putNodeAttribute();
    }

    /*
     * Implementation
     */

    private void putNodeAttribute() {
        final Map<String, String> attribute = new HashMap<>();
        attribute.put(NODE_KEY, getRequest());
        setChildElementAttributes(attribute);
    }

    /*
     * Override
     */

    @Override
    protected String getChildElementName() {
        return NAME;
    }

    @Override
    protected String getChildElementNamespace() {
        return EMPTY_NAMESPACE;
    }

    /*
     * Abstract
     */

    protected abstract String getRequest();
}
