// Stand-in for the Maaii Smack fork's org.jivesoftware.smack.MaaiiConnectionConfiguration (not served by any
// registry): Smack 4.0.7's ConnectionConfiguration plus the SSO stream-header values (app key, token, verify:*),
// a connect timeout, the full JID, and public setServiceName/setLoginInfo.
package org.jivesoftware.smack;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public class MaaiiConnectionConfiguration extends ConnectionConfiguration {

    private String appKey;
    private String token;
    private String verifyCapabilities;
    private String verifyExpires;
    private String verifyCapsig;
    private String verifyNonce;
    private String verifySig;
    private int connectionTimeout;

    public MaaiiConnectionConfiguration(String host, int port) {
        super(host, port);
    }

    @Override
    public void setServiceName(String serviceName) {
        super.setServiceName(serviceName);
    }

    @Override
    public void setLoginInfo(String username, String password, String resource) {
        super.setLoginInfo(username, password, resource);
    }

    /** user@service/resource, or null while no user is set. */
    public String getJID() {
        if (getUsername() == null) return null;
        String jid = getUsername() + "@" + getServiceName();
        return getResource() == null ? jid : jid + "/" + getResource();
    }

    /** The socket connect waits at most the connection timeout (ms) when one is set. */
    @Override
    public SocketFactory getSocketFactory() {
        final SocketFactory base = super.getSocketFactory();
        if (connectionTimeout <= 0) return base;
        return new SocketFactory() {
            @Override
            public Socket createSocket(String host, int port) throws IOException {
                Socket socket;
                try {
                    socket = base != null ? base.createSocket() : new Socket();
                } catch (java.net.SocketException e) {
                    socket = new Socket(); // the direct (no proxy) factory makes no unconnected sockets
                }
                socket.connect(new InetSocketAddress(host, port), connectionTimeout);
                return socket;
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
                return base != null ? base.createSocket(host, port, localHost, localPort) : new Socket(host, port, localHost, localPort);
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                return base != null ? base.createSocket(host, port) : new Socket(host, port);
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
                return base != null ? base.createSocket(address, port, localAddress, localPort) : new Socket(address, port, localAddress, localPort);
            }
        };
    }

    public String getAppKey() { return appKey; }
    public void setAppKey(String appKey) { this.appKey = appKey; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getVerifyCapabilities() { return verifyCapabilities; }
    public void setVerifyCapabilities(String verifyCapabilities) { this.verifyCapabilities = verifyCapabilities; }
    public String getVerifyExpires() { return verifyExpires; }
    public void setVerifyExpires(String verifyExpires) { this.verifyExpires = verifyExpires; }
    public String getVerifyCapsig() { return verifyCapsig; }
    public void setVerifyCapsig(String verifyCapsig) { this.verifyCapsig = verifyCapsig; }
    public String getVerifyNonce() { return verifyNonce; }
    public void setVerifyNonce(String verifyNonce) { this.verifyNonce = verifyNonce; }
    public String getVerifySig() { return verifySig; }
    public void setVerifySig(String verifySig) { this.verifySig = verifySig; }
    public int getConnectionTimeout() { return connectionTimeout; }
    public void setConnectionTimeout(int connectionTimeout) { this.connectionTimeout = connectionTimeout; }
}
