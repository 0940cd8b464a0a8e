/*
 * Holds the host, port and protocol of an XMPP server as three strings, with getters, setters and
 * a bracketed toString for logging. The port is kept as text, so no number parsing or range check
 * happens here.
 */
package com.elvavo.channel;

import javax.annotation.Nonnull;

public class XMPPServerInfo {

    private String host;
    private String port;
    private String protocol;

    protected XMPPServerInfo() {
    }

    /**
     * @param host     host of the XMPP server
     * @param port     port of the XMPP server
     * @param protocol protocol of the XMPP server
     */
    public XMPPServerInfo(@Nonnull String host, @Nonnull String port, @Nonnull String protocol) {
        this.host = host;
        this.port = port;
        this.protocol = protocol;
    }

    @Nonnull
    public String getHost() {
        return host;
    }

    public void setHost(@Nonnull String host) {
        this.host = host;
    }

    @Nonnull
    public String getPort() {
        return port;
    }

    public void setPort(@Nonnull String port) {
        this.port = port;
    }

    @Nonnull
    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(@Nonnull String protocol) {
        this.protocol = protocol;
    }

    @Override
    public String toString() {
        return "[ XMPPServerInfo: host: " + host + ", port: " + port + ", protocol: " + protocol + "]";
    }
}
