/*
 * Wraps one lazily built Smack TCP XMPP connection behind a channel API. It turns the channel
 * configuration into connection settings, can install its own TLS trust check, and registers
 * packet listeners for messages, pings, roster and block IQs, and resource allocation. It also
 * runs connect, reconnect and disconnect. Login results arrive through a weakly held SSO listener
 * and the Smack connection callbacks, which clear the connecting flag and the cached connection
 * and pass events on to the channel listeners. The shared state is the connection field, rebuilt
 * by getConnection after anything sets it to null, and the connecting flag, which stops two
 * connect attempts from overlapping.
 */
package com.elvavo.channel;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoAllocateResources;
import com.elvavo.channel.packet.ElvavoBlockIQ;
import com.elvavo.channel.packet.ElvavoPingPacket;
import com.elvavo.channel.provider.ElvavoAllocateResourcesProvider;
import com.elvavo.channel.provider.ElvavoIQProvider;
import com.elvavo.channel.provider.ElvavoMessageProvider;
import com.elvavo.channel.provider.ElvavoPingProvider;
import com.elvavo.channel.provider.ElvavoResponseProvider;
import com.elvavo.channel.provider.ElvavoRosterProvider;
import com.elvavo.channel.provider.ManagementErrorProvider;
import com.elvavo.channel.slim.ElvavoSlimXMPPMapImpl;
import com.elvavo.chat.message.MessageListener;
import com.elvavo.chat.packet.ElvavoChatIQProvider;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.roster.ElvavoRosterImpl;
import com.elvavo.roster.ElvavoRosterPacket;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoCertUtil;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.SystemClock;

import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MaaiiConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.ElvavoSSOPacket;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.sasl.ElvavoSASLErrorException;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.tcp.ElvavoXMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.dns.HostAddress;

public class ElvavoChannel extends ChannelPacket implements ConnectionCreationListener, ConnectionListener {
    static {
        // Register extension provider
        ElvavoResponseProvider.register();
        // These registrations run in the static initializer, once per class load and before the
        // constructor builds a connection, so incoming packets are already parsed into the packet
        // types that the listener filters below match on.
        ElvavoMessageProvider.register();
        ManagementErrorProvider.register();
        ElvavoRosterProvider.register();
        ElvavoPingProvider.register();
        ElvavoIQProvider.register();
        ElvavoChatIQProvider.register();
        ElvavoAllocateResourcesProvider.register();
    }

    /**
     * The nested listener classes also use this as their log tag.
     */
    private static final String tag = ElvavoChannel.class.getSimpleName();

    @Nonnull
    private final ChannelConfiguration configuration;
    /**
     * Set by connectInternal through compareAndSet and cleared by onChannelCreated, by
     * onConnectionFailed, or by the already-authenticated early return.
     */
    private AtomicBoolean connecting;
    /**
     * Created on first use in getExecutor.
     */
    private ExecutorService executor;

    @Nonnull
    private final MessageListener messageListener;
    /**
     * Built once and then added to every connection that getConnection builds, so rebuilt
     * connections share the same ping responder.
     */
    private PacketListener pingListener;
    /**
     * May be null; addRosterListener then registers no roster listener at all.
     */
    private final ElvavoRosterImpl.RosterListener rosterListener;
    @Nonnull
    private final ElvavoConnectImpl.ElvavoAllocateResourcesListener allocateResourcesListener;
    /**
     * Null until getConnection builds it, and set back to null by clearConnection after a failure,
     * close or disconnect; reads and writes go through the channel's monitor.
     */
    private ElvavoXMPPTCPConnection connection;

    /**
     * All listener fields are assigned before getConnection, because initConnection registers them
     * on the new connection. The eager build runs createConfiguration, so a configuration with no
     * current server makes the constructor throw NullPointerException.
     */
    public ElvavoChannel(@Nonnull ChannelConfiguration configuration, @Nonnull MessageListener defaultMessageListener,
                        ElvavoRosterImpl.RosterListener defaultRosterListener, @Nonnull ElvavoConnectImpl.ElvavoAllocateResourcesListener defaultAllocateResourcesListener) {
        super();
        this.messageListener = defaultMessageListener;
        this.rosterListener = defaultRosterListener;
        this.allocateResourcesListener = defaultAllocateResourcesListener;

        connecting = new AtomicBoolean(false);
        this.configuration = configuration;

        ElvavoXMPPTCPConnection.addConnectionCreationListener(this);
        getConnection();
    }

    /**
     * Holds the channel weakly so the connection's reference to this listener does not keep the
     * channel alive. Callbacks that arrive after the channel has been collected are only logged.
     */
    private static class MyElvavoXMPPConnectionListener implements ElvavoXMPPTCPConnection.ElvavoXMPPTCPConnectionListener {

        private final WeakReference<ElvavoChannel> channelRef;

        MyElvavoXMPPConnectionListener(ElvavoChannel elvavoChannel) {
            channelRef = new WeakReference<>(elvavoChannel);
        }

        /**
         * Updates the shared server clock even when the channel has been released. It then hands
         * the SSO token to onChannelCreated, which stores it as the new user token.
         */
        @Override
        public void onSSOAuthenticated(final ElvavoXMPPTCPConnection connection, final String ssoToken, final String time) {
            Log.d(tag, "<ElvavoXMPPTCPConnectionListener> onSSOAuthenticated ssoToken: <hidden>, time: " + time);

            // Update server time
            Date serverTime = ElvavoStringUtils.convertDateStr(time);
            // convertDateStr can return null for a time string it cannot parse; the server clock
            // is then left unchanged.
            if(serverTime!=null) SystemClock.getInstance().setServerTime(serverTime.getTime());

            ElvavoChannel channel = channelRef.get();
            if (channel == null) {
                Log.v(tag, "The connection was released.");
            } else {
                channel.onChannelCreated(ssoToken, time);
            }
        }

        /**
         * Forwards to onConnectionFailed, which resets the connecting flag, drops the cached
         * connection and notifies listeners.
         */
        @Override
        public void onAuthenticationFailed(ElvavoXMPPTCPConnection connection, final Exception exception) {
            Log.w(tag, "<ElvavoXMPPTCPConnectionListener> onAuthenticationFailed", exception);

            ElvavoChannel channel = channelRef.get();
            if (channel == null) {
                Log.v(tag, "The connection was released.");
            } else {
                channel.onConnectionFailed(exception);
            }
        }
    }

    /**
     * Builds connection settings from the configuration's current server. The port string goes
     * through Integer.parseInt, so a non-numeric port throws NumberFormatException out of
     * getConnection. Initial presence, roster loading at login and automatic reconnection are all
     * turned off; a new attempt is made by calling reconnect or connect again.
     */
    private MaaiiConnectionConfiguration createConfiguration() {
        Log.d(tag, "createConfiguration()");
        // Enable elvavo smack debug mode according debuggable config.
        System.setProperty("smack.debugEnabled", String.valueOf(com.elvavo.Log.isDebuggable()));

        MaaiiConnectionConfiguration connConfig = null;

        XMPPServerInfo serverInfo = configuration.getCurrentServer();
        if (serverInfo == null) {
            // This exception escapes through getConnection, and therefore through the constructor
            // as well.
            throw new NullPointerException("Are you missing server host in XMPP config?");
        }

        Log.d(tag, "serverInfo: " + serverInfo.toString());
        String host = serverInfo.getHost();
        // For example, a port string of "5222" gives 5222.
        int port = Integer.parseInt(serverInfo.getPort());

        connConfig = new MaaiiConnectionConfiguration(host, port);

        // Set the service name (domain) of carrier
        connConfig.setServiceName(configuration.getCarrier());

        // Setup app key
        connConfig.setAppKey(configuration.getApplicationKey());

        // Set the user token
        connConfig.setToken(configuration.getUserToken());

        // Enable the debugger in debug mode
        connConfig.setDebuggerEnabled(configuration.isDebugMode());

        // Use TLS encryption
        connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);

        // Configure the connection to not send the initial presence
        connConfig.setSendPresence(false);

        // Configure the connection to load roster manually
        connConfig.setRosterLoadedAtLogin(false);

        // Configure the connection to not reconnect automatically
        connConfig.setReconnectionAllowed(false);

        // Only the "xmpps" protocol gets the custom SSLContext. Any other protocol keeps the
        // library's default socket handling, with the security mode still set to enabled.
        if ("xmpps".equals(serverInfo.getProtocol())) {
            configureTls(connConfig);
        }

        return connConfig;
    }

    /**
     * Initialising the factory with a null KeyStore loads the platform's default trust store. The
     * method returns the first X509TrustManager found and throws KeyStoreException when there is
     * none.
     */
    private static X509TrustManager getDefaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new KeyStoreException("No default X509TrustManager available");
    }

    /**
     * Builds a TLS context with an empty key manager array, so no client certificate is offered,
     * and a single custom trust manager. If any of the listed exceptions is thrown, it is logged
     * and the configuration is left without the custom context or socket factory.
     */
    private void configureTls(MaaiiConnectionConfiguration conConf) {
        try {
            final X509TrustManager defaultTrustManager = getDefaultTrustManager();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(new KeyManager[0], new TrustManager[]{new X509TrustManager() {

                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    Log.d(tag, "getAcceptedIssuers");
                    return new java.security.cert.X509Certificate[0];
                }

                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    Log.d(tag, "checkClientTrusted : " + Arrays.toString(chain) + " - " + authType);
                }

                // Runs three steps in order. Each certificate in the chain first goes through
                // checkCertSelfValidation. If no CA certificate is configured, the platform
                // default trust manager decides. Otherwise the chain is validated with PKIX using
                // the configured CA as its only trust anchor.
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    Log.d(tag, "checkServerTrusted authType : " + authType);

                    for (X509Certificate cert : chain) {
                        Log.d(tag, "Check server cert : " + cert);
                        ElvavoCertUtil.checkCertSelfValidation(cert);
                        Log.i(tag, "Passed certificate basic check.");
                    }

                    String caCertString = configuration.getCaCert();
                    // TextUtils.isEmpty covers both null and "", so either value falls back to the
                    // platform trust store.
                    if (TextUtils.isEmpty(caCertString)) {
                        Log.i(tag, "No CA cert is provided. Checking with the default trust store");
                        defaultTrustManager.checkServerTrusted(chain, authType);
                        return;
                    }
                    X509Certificate caCert = ElvavoCertUtil.getCertFromString(caCertString);
                    if (caCert == null) {
                        // A CA string that cannot be parsed fails the handshake instead of falling
                        // back to the default store.
                        throw new CertificateException("Provided CA cert cannot be read!");
                    }
                    ElvavoCertUtil.checkCertSelfValidation(caCert);

                    Log.i(tag, "Passed Elvavo CA certificate basic check.");

                    // Copy server's certificate chains.
                    CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain));

                    // The anchor is built with null name constraints, so the configured CA is the
                    // only root the path can end at.
                    Set<TrustAnchor> anchors = Collections.singleton(new TrustAnchor(caCert, null));

                    try {
                        // Check the trust chain
                        PKIXParameters params = new PKIXParameters(anchors);
                        // Revocation checking is off, so validation covers signatures, validity
                        // and the path to the anchor but not revocation status.
                        params.setRevocationEnabled(false);
                        CertPathValidator.getInstance("PKIX").validate(certPath, params);

                        Log.i(tag, "Passed certificate validation check with Elvavo CA certificate.");

                    } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | CertPathValidatorException e) {
                        Log.e(tag, "Error on getting cert Algorithm", e);
                        // Wrapped in CertificateException because checkServerTrusted may only
                        // throw that checked type, which then fails the TLS handshake.
                        throw new CertificateException(e.getMessage());
                    }
                }
            }}, new SecureRandom());

            // The custom context and the socket factory both come from the same SSLContext, so
            // both use the same trust manager.
            conConf.setCustomSSLContext(sslContext);
            conConf.setSocketFactory(sslContext.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            Log.e(tag, "Error on setting TLS!!!", e);
        }
    }

    /**
     * Synchronized lazy builder: it returns the cached connection or builds a new one from the
     * current configuration, using the slim XMPP map when slim mode is enabled. The SSO listener,
     * presence sync listener and this connection listener are attached before initConnection adds
     * the packet listeners.
     */
    @Override
    protected synchronized ElvavoXMPPTCPConnection getConnection() {
        if (connection == null) {
            boolean isSlimEnabled = configuration.isSlimEnabled();
            MaaiiConnectionConfiguration config = createConfiguration();

            if (isSlimEnabled) {
                connection = new ElvavoXMPPTCPConnection(config, ElvavoSlimXMPPMapImpl.getSlimXMPPMap());
            } else {
                connection = new ElvavoXMPPTCPConnection(config);
            }

            // Each rebuilt connection gets a new weak listener pointing back at this channel.
            connection.setSSOAuthenticationListener(new MyElvavoXMPPConnectionListener(this));
            connection.setUserPresenceSyncListener(new MyElvavoUserPresenceSyncListener());
            connection.addConnectionListener(this);

            initConnection();
        }

        return connection;
    }

    /**
     * Drops only the reference and does not disconnect. The next getConnection call builds a fresh
     * connection that reads the configuration again.
     */
    private synchronized void clearConnection() {
        this.connection = null;
    }

    /**
     * Called only from getConnection while it holds the lock, right after a connection is built.
     * SSO is switched on only when configured; since each connection is new, it never needs
     * switching off.
     */
    private void initConnection() {
        if (configuration.isSsoEnabled()) {
            connection.setSSOEnabled(true);
        }

        addConnectionListener(connection);
        addMessageListener(connection);
        addPingListener(connection);
        addRosterListener(connection);
        addAllocateResourcesListener(connection);
    }

    @Override
    @Nonnull
    public ChannelConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Synchronized, so callers run one at a time. The compareAndSet also rejects calls while an
     * attempt is still in progress. If the channel is already authenticated as the same user and
     * carrier, it returns at once; otherwise it disconnects, writes the credentials into the
     * connection's configuration and connects. NO_ERROR here means only that connect did not
     * throw; the login result arrives later through the SSO listener callbacks.
     */
    private synchronized int connectInternal(@Nonnull String username, @Nonnull String carrier,
                                             @Nonnull String password, @Nonnull String appToken, boolean updateConfiguration) {
        Log.d(tag, "Username:" + username);
        Log.d(tag, "Password:<hidden>");
        Log.d(tag, "Token:<hidden>");
        Log.d(tag, "Carrier:" + carrier);

        int resultCode = ElvavoError.NO_ERROR.code();

        // When an attempt is already running, the call returns NO_ERROR and starts nothing, so
        // callers cannot tell this case apart from success by the code alone.
        if (!connecting.compareAndSet(false, true)) {
            Log.e(tag, "Channel is connecting...DONT start another connecting now!");
            return resultCode;
        }

        // getCurrentJid goes through getConnection, so this line can build a connection if none
        // exists yet.
        String currentUser = getCurrentJid();
        Log.d(tag, "currentUser:" + currentUser);

        if (isChannelValidated() && currentUser != null) {
            String currentUsername = StringUtils.parseName(currentUser);
            String currentCarrier = StringUtils.parseServer(currentUser);
            // Usernames and carriers are compared ignoring case. For example, username "Alice"
            // with carrier "C" matches the JID "alice@c/r", because parseName gives "alice" and
            // parseServer gives "c".
            if (username.equalsIgnoreCase(currentUsername)
                    && carrier.equalsIgnoreCase(currentCarrier)) {
                Log.i(tag, "Already authenticated with user:" + currentUser);
                connecting.set(false);
                return ElvavoError.NO_ERROR.code();
            } else {
                Log.i(tag, "Channel is disconnection because of connect with another user");
                // disconnect clears the cached connection, so getConnection below builds a new one
                // with the updated configuration.
                disconnect();
            }
        }

        // The configuration is written before getConnection(), so a newly built connection picks
        // up the new carrier and token in createConfiguration().
        if (updateConfiguration) {
            configuration.setUserName(username);
            configuration.setCarrier(carrier);
            configuration.setUserPassword(password);
            configuration.setUserToken(appToken);
        }

        // If no disconnect happened, the existing connection is reused. createConfiguration then
        // does not run again, and only the login fields set below change.
        ElvavoXMPPTCPConnection elvavoConnection = getConnection();
        MaaiiConnectionConfiguration config = elvavoConnection.getConfiguration();

        // Any failure while setting these fields is only logged, and the connect attempt still
        // goes ahead.
        try {
            // Set login information
            config.setLoginInfo(username, password, configuration.getResource());

            // Set the user token
            config.setToken(appToken);

            // Set the service name (domain) of carrier
            config.setServiceName(carrier);

            config.setConnectionTimeout(configuration.getConnectionTimeout());

            // Set the signature of client
            String jid = username + "@" + carrier + "/" + configuration.getResource();
            config.setVerifySig(configuration.computeVerifySignature(jid));

            // Set the capabilities string
            config.setVerifyCapabilities(configuration.getVerifyCapabilities());

            // Set the string expires
            config.setVerifyExpires(configuration.getVerifyExpires());

            // Set the string capsig
            config.setVerifyCapsig(configuration.getVerifyCapsig());

            // Set the nonce
            config.setVerifyNonce(configuration.getVerifyNonce());

        } catch (Exception e) {
            Log.e(tag, "Failed to set configuration", e);
        }

        resultCode = ElvavoError.NO_ERROR.code();

        try {
            Log.d(tag, "ChannelConfiguration:" + configuration.toJson());
            Log.d(tag, "Connecting by thread:" + Thread.currentThread().getName() + " at:" + System.currentTimeMillis());
            elvavoConnection.connect();
        } catch (Exception ex) {
            // A ConnectionException lists every host that failed. Each host's cause is logged, and
            // the attempt is reported as a network error.
            if (ex instanceof SmackException.ConnectionException) {
                List<HostAddress> failedAddresses = ((SmackException.ConnectionException) ex).getFailedAddresses();
                for (int i = 0; i < failedAddresses.size(); i++) {
                    Log.e(tag, "ElvavoConnect Error on connect, host " + i + " failed because:", failedAddresses.get(i).getException());
                }
                resultCode = ElvavoError.NETWORK_NOT_AVAILABLE.code();
            } else {
                Log.e(tag, "ElvavoConnect Error on connect", ex);
                resultCode = ElvavoError.UNKNOWN.code();
            }

            // Called for both kinds of error, so the connecting flag is cleared and the connection
            // dropped before the code is returned.
            onConnectionFailed(ex);
        }

        return resultCode;
    }

    /**
     * Returns UNKNOWN_USER without touching any state when the carrier, password or app token is
     * null. Otherwise the stored configuration is overwritten with these credentials before
     * connecting.
     */
    public int connect(@Nonnull String username, @Nullable String carrier, @Nullable String password,
                       @Nullable String appToken) {
        if (carrier == null || password == null || appToken == null) {
            return ElvavoError.UNKNOWN_USER.code();
        }

        return connectInternal(username, carrier, password, appToken, true);
    }

    /**
     * Copies persisted verification values into the configuration, so the fields that
     * connectInternal reads come from storage on each reconnect.
     */
    private void loadVerifyFromDatabase() {
        String verifyCapabilities = ElvavoDatabase.Connection.Capabilities.value();
        String verifyCapSig = ElvavoDatabase.Connection.Capsig.value();
        String verifyExpires = ElvavoDatabase.Connection.Expires.value();
        String verifyDeviceSecret = ElvavoDatabase.Connection.getDeviceSecret();
        configuration.setVerifyCapabilities(verifyCapabilities);
        configuration.setVerifyCapsig(verifyCapSig);
        configuration.setVerifyExpires(verifyExpires);
        configuration.setDeviceSecret(verifyDeviceSecret);
    }

    /**
     * Refreshes the verification data, then checks the carrier, resource and username, logging and
     * returning on the first one missing. A null password or token still reaches connect, which
     * returns UNKNOWN_USER; that result is ignored here.
     */
    public void reconnect() {
        loadVerifyFromDatabase();
        // toJson can return null, and the log line is skipped in that case.
        String configJson = configuration.toJson();
        if (configJson != null) {
            Log.d(tag, "ChannelConfiguration:" + configJson);
        }

        if (configuration.getCarrier() == null) {
            Log.e(tag, "CANNOT START CONNECTING, carrier is null!");
            return;
        }

        if (configuration.getResource() == null) {
            Log.e(tag, "CANNOT START CONNECTION, resource is null!");
            return;
        }

        String username = configuration.getUserName();
        if (TextUtils.isEmpty(username)) {
            Log.e(tag, "CANNOT START USER CONNECTION with username empty");
            return;
        }

        connect(username, configuration.getCarrier(), configuration.getUserPassword(), configuration.getUserToken());
    }

    /**
     * Reads the connection under the lock but disconnects outside it, so the network close runs
     * without holding the channel's monitor. The reference is cleared even if the disconnect
     * throws.
     */
    public void disconnect() {
        lastOnlineState = null;

        ElvavoXMPPTCPConnection currentConnection;
        synchronized (this) {
            currentConnection = connection;
        }

        if (currentConnection != null) {
            Log.d(tag, "ElvavoChannel:" + this + " will disconnect connection");

            try {
                if (currentConnection.isConnected()) currentConnection.disconnect();
            } catch (Exception e) {
                Log.e(tag, "Error on disconnecting XMPP", e);
            }
            clearConnection();
        }
    }

    /**
     * The creation listener is removed first so that no more creation callbacks reach the channel
     * while it disconnects and its listeners are reset.
     */
    public void disconnectAndRelease() {
        ElvavoXMPPTCPConnection.removeConnectionCreationListener(this);
        disconnect();
        resetListeners();
    }

    /**
     * Builds a connection if none is cached; the JID can be null before login information has been
     * set.
     */
    private String getCurrentJid() {
        return getConnection().getConfiguration().getJID();
    }

    /**
     * Reached through the SSO authentication callback. A non-null SSO token replaces the stored
     * user token. The expiry is passed as parsed by convertDateStr and can be null.
     */
    private void onChannelCreated(String newAppToken, String sessionExpires) {
        Log.i(tag, "Channel Created!!!");
        connecting.set(false);

        if (newAppToken != null) configuration.setUserToken(newAppToken);

        String jid = getConnection().getConfiguration().getJID();
        for (ChannelCreationListener listener : getChannelCreationListeners()) {
            listener.channelAuthenticated(this, jid, ElvavoStringUtils.convertDateStr(sessionExpires));
        }
    }

    /**
     * The connection is cleared before listeners are notified, so a listener that calls connect
     * gets a freshly built connection. SASL failures notify STREAM_NO_AUTHORIZED only for
     * "not-authorized" or a device error; other SASL failures notify nobody. Non-SASL failures
     * notify UNKNOWN and move the configuration on to the next server.
     */
    private void onConnectionFailed(Exception exception) {
        Log.w(tag, "ChannelConnectionFailed!!!");
        connecting.set(false);
        clearConnection();

        if (exception instanceof SASLErrorException) {
            SASLMechanism.SASLFailure saslFailure = ((SASLErrorException) exception).getSASLFailure();
            ElvavoSSOPacket ssoFailurePacket = (exception instanceof ElvavoSASLErrorException) ? ((ElvavoSASLErrorException) exception).getSSOFailurePacket() : null;
            if (isNotAuthorized(saslFailure) || isDeviceError(ssoFailurePacket)) {
                for (ChannelCreationListener listener : getChannelCreationListeners()) {
                    listener.channelAuthenticationFailed(ElvavoError.STREAM_NO_AUTHORIZED, exception.getMessage());
                }
            }
        } else {
            for (ChannelCreationListener listener : getChannelCreationListeners()) {
                listener.channelAuthenticationFailed(ElvavoError.UNKNOWN, exception.getMessage());
            }

            // A true result is logged as every server having been tried.
            if (configuration.advanceServer()) {
                Log.w(tag, "Tried all servers but still failed!");
            }
        }
    }

    /**
     * Compared ignoring case, so "Not-Authorized" also matches.
     */
    private boolean isNotAuthorized(SASLMechanism.SASLFailure saslFailure) {
        return (saslFailure != null && "not-authorized".equalsIgnoreCase(saslFailure.getSASLErrorString()));
    }

    private boolean isDeviceError(ElvavoSSOPacket ssoFailurePacket) {
        String errorMsg = (ssoFailurePacket == null) ? null : ssoFailurePacket.getErrorMsg();
        // For example, the error message "Device limit reached" becomes "device limit reached"
        // under Locale.ROOT and matches. Locale.ROOT keeps lowercasing independent of the device
        // language.
        return (errorMsg != null && errorMsg.toLowerCase(Locale.ROOT).contains("device"));
    }

    /**
     * Every Message packet on the connection goes to the shared message listener.
     */
    private void addMessageListener(ElvavoXMPPTCPConnection connection) {
        PacketTypeFilter filter = new PacketTypeFilter(Message.class);
        connection.addPacketListener(messageListener, filter);
    }

    /**
     * Answers each incoming ping packet with a new ping packet sent through the channel.
     */
    private void addPingListener(ElvavoXMPPTCPConnection connection) {
        PacketTypeFilter filter = new PacketTypeFilter(ElvavoPingPacket.class);
        if (pingListener == null) {
            pingListener = new PacketListener() {

                @Override
                public void processPacket(Packet packet) {
                    Log.d(tag, "Received:" + packet.toXML());

                    ElvavoPingPacket pingRes = new ElvavoPingPacket();
                    // The reply reuses the incoming packet ID so the server can match the response
                    // to its ping.
                    pingRes.setPacketID(packet.getPacketID());
                    Log.d(tag, "Sent:" + pingRes.toXML());

                    sendPacket(pingRes, null);
                }

            };
        }

        connection.addPacketListener(pingListener, filter);
    }

    /**
     * An OrFilter lets one listener receive both roster packets and block IQs.
     */
    private void addRosterListener(ElvavoXMPPTCPConnection connection) {
        if (rosterListener != null) {
            PacketTypeFilter filter = new PacketTypeFilter(ElvavoRosterPacket.class);
            PacketTypeFilter elvavoBlockIQfilter = new PacketTypeFilter(ElvavoBlockIQ.class);
            OrFilter newFilter = new OrFilter(filter, elvavoBlockIQfilter);
            connection.addPacketListener(rosterListener, newFilter);
        }
    }

    private void addAllocateResourcesListener(ElvavoXMPPTCPConnection connection) {
        PacketTypeFilter filter = new PacketTypeFilter(ElvavoAllocateResources.class);
        connection.addPacketListener(allocateResourcesListener, filter);
    }

    /**
     * Goes through getConnection, so checking the state can itself build a connection.
     */
    @Override
    public boolean isChannelConnected() {
        ElvavoXMPPTCPConnection elvavoConnection = getConnection();
        return elvavoConnection != null && elvavoConnection.isConnected();
    }

    /**
     * True only when the connection is both connected and authenticated.
     */
    @Override
    public boolean isChannelValidated() {
        ElvavoXMPPTCPConnection elvavoConnection = getConnection();
        return isChannelConnected() && elvavoConnection.isAuthenticated();
    }

    /**
     * The re-fetch counter is reset before the inherited offline fetch runs.
     */
    @Override
    public int sendOfflineFetch() {
        messageListener.resetReFetchOfflineMessageCounter();

        return super.sendOfflineFetch();
    }

    /**
     * Valid only when authenticated and the current JID has a non-null local part.
     */
    @Override
    public boolean isValidUserConnection() {
        if (isChannelValidated()) {
            String jid = getCurrentJid();
            String userName = (jid != null ? StringUtils.parseName(jid) : null);
            return userName != null;
        }

        return false;
    }

    /**
     * Notifies the same channelCreated callback as connectionCreated, so a listener may be told
     * about creation more than once for one connection.
     */
    @Override
    public void connected(XMPPConnection connection) {
        Log.d(tag, "<ConnectionListener> connected");

        for (ChannelCreationListener listener : getChannelCreationListeners()) {
            listener.channelCreated(this);
        }
    }

    /**
     * Runs on every authentication, including after a rebuilt connection logs in.
     */
    @Override
    public void authenticated(XMPPConnection connection) {
        Log.d(tag, "<ConnectionListener> authenticated");

        messageListener.resetReFetchOfflineMessageCounter();
        messageListener.resetChatStateStorage();
    }

    /**
     * Drops the connection and resets the server choice, so the next attempt starts again from the
     * first server.
     */
    @Override
    public void connectionClosed() {
        Log.d(tag, "<ConnectionListener> connectionClosed");

        clearConnection();
        getConfiguration().resetServer();

        for (ChannelConnectionListener listener : getChannelConnectionListeners()) {
            listener.channelClosed();
        }
    }

    /**
     * Handled like a normal close, except that listeners receive the error.
     */
    @Override
    public void connectionClosedOnError(Exception e) {
        Log.d(tag, "<ConnectionListener> connectionClosedOnError");

        clearConnection();
        getConfiguration().resetServer();

        for (ChannelConnectionListener listener : getChannelConnectionListeners()) {
            listener.channelClosedOnError(e);
        }
    }

    /**
     * Only forwards the event to the channel connection listeners.
     */
    @Override
    public void reconnectingIn(int seconds) {
        Log.d(tag, "<ConnectionListener> reconnectingIn " + seconds + " seconds ");

        for (ChannelConnectionListener listener : getChannelConnectionListeners()) {
            listener.reconnectingIn(seconds);
        }
    }

    @Override
    public void reconnectionSuccessful() {
        Log.d(tag, "<ConnectionListener> reconnectionSuccessful");

        for (ChannelConnectionListener listener : getChannelConnectionListeners()) {
            listener.reconnectionSuccessful();
        }
    }

    @Override
    public void reconnectionFailed(Exception e) {
        Log.d(tag, "<ConnectionListener> reconnectionFailed");

        for (ChannelConnectionListener listener : getChannelConnectionListeners()) {
            listener.reconnectionFailed(e);
        }
    }

    /**
     * Registered through the static creation hook in the constructor. The connection argument is
     * not compared with this channel's own connection.
     */
    @Override
    public void connectionCreated(XMPPConnection connection) {
        Log.d(tag, "<ConnectionListener> connectionCreated");

        for (ChannelCreationListener listener : getChannelCreationListeners()) {
            listener.channelCreated(this);
        }
    }

    /**
     * One worker thread runs tasks in the order they were submitted; the executor is created on
     * first call.
     */
    @Override
    protected ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {

                @Override
                public Thread newThread(@Nonnull Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setName("Elvavo Channel Executor");
                    return thread;
                }
            });
        }

        return executor;
    }

    /**
     * Keeps user presence in the database, so a rebuilt connection reads back the last known
     * state. When nothing is stored, it reports unavailable.
     */
    private static class MyElvavoUserPresenceSyncListener implements ElvavoXMPPTCPConnection.ElvavoUserPresenceSyncListener {

        @Override
        public boolean isPresenceAvailable() {
            // Default is false
            return ElvavoDatabase.UserPresence.UserAvailable.booleanValue(false);
        }

        @Override
        public void onPresenceUpdated(boolean isAvailable) {
            ElvavoDatabase.UserPresence.UserAvailable.set(isAvailable);
        }
    }
}
