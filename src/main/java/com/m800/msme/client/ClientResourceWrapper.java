/*
 * Adapts a native MSMEClientResource to the M800ClientResource API by forwarding each getter and
 * setter straight to the wrapped object. Values therefore live only in the native resource, and
 * this wrapper keeps no copy of its own.
 */
package com.m800.msme.client;

import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.jni.MSMEClientResource;
import com.m800.msme.jni.StringMap;

public class ClientResourceWrapper extends M800ClientConfiguration.M800ClientResource{
    private final MSMEClientResource client;

    public ClientResourceWrapper() {
        // Builds a fresh native resource from an empty StringMap, so host, port and the other
        // fields start at whatever defaults the native side gives them.
        client = MSMEClientResource.createResource(new StringMap());
    }

    /**
     * Wraps an existing native resource without copying it, so setters here also change what any
     * other holder of that object sees.
     */
    protected ClientResourceWrapper(MSMEClientResource client) {
        this.client = client;
    }

    protected MSMEClientResource getResource() {
        return client;
    }

    @Override
    public String getHost() {
        return client.host();
    }

    @Override
    public void setHost(String host) {
        client.setHost(host);
    }

    @Override
    public int getPort() {
        return client.port();
    }

    @Override
    public void setPort(int port) {
        client.setPort(port);
    }

    @Override
    public String getType() {
        return client.type();
    }

    @Override
    public void setType(String type) {
        client.setType(type);
    }

    @Override
    public String getProtocol() {
        return client.protocol();
    }

    @Override
    public void setProtocol(String protocol) {
        client.setProtocol(protocol);
    }

    @Override
    public String getPriority() {
        return client.priority();
    }

    @Override
    public void setPriority(String priority) {
        client.setPriority(priority);
    }
}
