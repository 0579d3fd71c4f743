/*
 * Holds one Smack XMPP TCP connection for the SDK, built on first use from a ChannelConfiguration.
 * It turns that configuration into Smack settings, can install a TLS context that checks the
 * server chain against a supplied CA or the platform trust store, registers packet listeners, and
 * runs connect and authentication. Results come back through Smack ConnectionListener callbacks
 * and through a weakly held ElvavoXMPPTCPConnection listener, and are passed on to the creation
 * and connection listeners inherited from ChannelPacket. The connection field is guarded by the
 * instance monitor and is cleared on disconnect, failure or close, so the next getConnection call
 * builds a new connection and registers its listeners again. An atomic connecting flag stops a
 * second connect attempt until onChannelCreated or onConnectionFailed resets it.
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
import com.elvavo.connect.object.IElvavoPacketListener;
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
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ElvavoConnectionConfiguration;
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

/*
* Elvavo SDK implementation of XMPP connection. Use Smack library to do the job 
*/
public class ElvavoChannel extends ChannelPacket implements ConnectionCreationListener, ConnectionListener {
    private static final String logTag = "ElvavoChannel";

    /**
     * Source of server info, credentials and verification data; connectInternal and
     * onChannelCreated also write login values back into it.
     */
    private final ChannelConfiguration configuration;
    /**
     * Null until getConnection builds it, and set back to null by clearConnection; read and
     * written only under the instance monitor or through those two methods.
     */
    private ElvavoXMPPTCPConnection connection;
    /**
     * Built on the first getExecutor call and then reused.
     */
    private ExecutorService executor;
    /**
     * Set to true by the compareAndSet in connectInternal. It is set back to false on the
     * already-authenticated path, in onChannelCreated and in onConnectionFailed.
     */
    private AtomicBoolean connecting;

    private final MessageListener messageListener;
    private final ElvavoRosterImpl.RosterListener rosterListener;
    private final ElvavoConnectImpl.ElvavoAllocateResourcesListener allocateResourcesListener;
    /**
     * Built once and reused, so every connection that replaces a cleared one is given the same
     * ping responder.
     */
    private PacketListener pingListener;

    static {
        // Runs once when the class is loaded, so every registration below is done before the
        // constructor builds the first connection.
        ElvavoResponseProvider.register();
        ElvavoMessageProvider.register();
        ManagementErrorProvider.register();
        ElvavoRosterProvider.register();
        ElvavoPingProvider.register();
        ElvavoIQProvider.register();
        //Chat
        ElvavoChatIQProvider.registerProviders();
        ElvavoAllocateResourcesProvider.register();
    }

    /**
     * The configuration must be assigned before getConnection, because createConfiguration reads
     * it. Since the connection is built here, a missing server info (NullPointerException) or a
     * non-numeric port (NumberFormatException) makes the constructor itself throw.
     */
    public ElvavoChannel(
            final ChannelConfiguration configuration,
            final MessageListener messageListener,
            final ElvavoRosterImpl.RosterListener rosterListener,
            final ElvavoConnectImpl.ElvavoAllocateResourcesListener allocateResourcesListener,
            final ElvavoConnectImpl elvavoConnect) {

        super();

        this.messageListener = messageListener;
        this.rosterListener = rosterListener;
        this.allocateResourcesListener = allocateResourcesListener;
        this.connecting = new AtomicBoolean(false);
        this.configuration = configuration;
        ElvavoXMPPTCPConnection.addConnectionCreationListener(this);
        getConnection();
        this.setConnect(elvavoConnect);
    }

    /**
     * Creates the Smack connection configuration from the channel configuration.
     */
    private ElvavoConnectionConfiguration createConfiguration() {
        Log.info(logTag, "createConfiguration()");

        // This is a JVM-wide system property, so it affects Smack debugging for every connection
        // in the process, not only this channel's.
        System.setProperty("smack.debugEnabled", String.valueOf(Log.isLogEnabled()));

        XMPPServerInfo serverInfo = this.configuration.getServerInfo();
        // Fails at once, because host, port and protocol are all read from this object.
        if (serverInfo == null) {
            throw new NullPointerException("Are you missing server host in XMPP config?");
        }

        Log.info(logTag, "serverInfo: " + serverInfo.toString());

        String host = serverInfo.getHost();
        // The port is kept as text, so "5222" becomes 5222; a null or non-numeric value throws
        // NumberFormatException out of createConfiguration.
        int port = Integer.parseInt(serverInfo.getPort());

        // Create configuration & set data
        ElvavoConnectionConfiguration config = new ElvavoConnectionConfiguration(host, port);
        config.setServiceName(this.configuration.getCarrier());
        config.setSdkVersion(this.configuration.getSdkVersion());
        config.setAppKey(this.configuration.getApplicationKey());
        config.setAuthToken(this.configuration.getUserToken());
        config.setDebuggerEnabled(this.configuration.isDebugEnabled());
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        // Reconnection, initial presence and roster loading at login are all switched off. A
        // dropped connection is only reported through connectionClosedOnError, and a new connect
        // call is needed to reopen it.
        config.setReconnectionAllowed(false);
        config.setSendPresence(false);
        config.setRosterLoadedAtLogin(false);

        // Config SSL
        if ("xmpps".equals(serverInfo.getProtocol())) {
            configureTls(config);
        }

        return config;
    }

    /**
     * Builds a TLS SSLContext with no client key managers and a single trust manager defined
     * inline. If the context cannot be created, the error is only logged and config keeps no
     * custom context or socket factory.
     */
    private void configureTls(ElvavoConnectionConfiguration config) {
        try {
            SSLContext ssl_context = SSLContext.getInstance("TLS");
            ssl_context.init(new KeyManager[0],
                    new TrustManager[]{new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
                            Log.info(logTag, "checkClientTrusted : " + Arrays.toString(arg0) + " - " + arg1);
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            Log.info(logTag, "checkServerTrusted authType : " + authType);
                            for (X509Certificate certificate : certs) {
                                Log.info(logTag, "Check server cert : " + certificate);
                                ElvavoCertUtil.checkCertificateValidity(certificate);
                                Log.debug(logTag, "Passed certificate basic check.");
                            }

                            String elvavoCaCert = configuration.getCaCert();
                            // A null or empty CA string sends the check to the platform trust
                            // store, and the PKIX path below is skipped.
                            if (TextUtils.isEmpty(elvavoCaCert)) {
                                Log.debug(logTag, "No CA cert is provided. Checking with platform default trust store");
                                getDefaultTrustManager().checkServerTrusted(certs, authType);
                                return;
                            }

                            X509Certificate caCert = ElvavoCertUtil.parseCertificate(elvavoCaCert);
                            // A CA string that ElvavoCertUtil cannot parse fails the handshake
                            // instead of falling back to the platform store.
                            if (caCert == null) {
                                throw new CertificateException("Provided CA cert cannot be read!");
                            }

                            ElvavoCertUtil.checkCertificateValidity(caCert);
                            Log.debug(logTag, "Passed Elvavo CA certificate basic check.");

                            // The chain is used in the order the server sent it, which PKIX
                            // validation expects to start with the leaf certificate.
                            CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certs));

                            // The configured CA is the only trust anchor, with no name
                            // constraints, so only chains that lead up to it are accepted.
                            Set<TrustAnchor> trustAnchor = Collections.singleton(new TrustAnchor(caCert, null));

                            try {
                                PKIXParameters params = new PKIXParameters(trustAnchor);
                                // Revocation checking is switched off, so validation needs no CRL
                                // or OCSP data.
                                params.setRevocationEnabled(false);
                                CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");
                                certPathValidator.validate(certPath, params);

                                Log.debug(logTag, "Passed certificate validation check with Elvavo CA certificate.");
                            } catch (InvalidAlgorithmParameterException
                                    | NoSuchAlgorithmException
                                    | CertPathValidatorException e) {
                                // Setup and validation errors are rethrown as
                                // CertificateException, the only checked type checkServerTrusted
                                // may throw, so the handshake is aborted.
                                Log.warn(logTag, "Error on getting cert Algorithm", e);
                                throw new CertificateException(e.getMessage());
                            }
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            Log.info(logTag, "getAcceptedIssuers");
                            // Returns an empty array, so no accepted issuers are advertised during
                            // the handshake.
                            return new X509Certificate[0];
                        }
                    }},
                    new SecureRandom());

            // Both the custom context and its socket factory are set, so Smack uses this trust
            // manager for the connection.
            config.setCustomSSLContext(ssl_context);
            config.setSocketFactory(ssl_context.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Log.warn(logTag, "Error on setting TLS!!!", e);
        }
    }

    /**
     * Initialising the factory with a null KeyStore loads the platform default trust store; the
     * first X509TrustManager found is returned. Factory errors, or the lack of any
     * X509TrustManager, become CertificateException so they show up as a failed handshake.
     */
    private static X509TrustManager getDefaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new CertificateException(e.getMessage());
        }
        throw new CertificateException("No default X509TrustManager available");
    }

    @Override
    protected synchronized ElvavoXMPPTCPConnection getConnection() {
        if (connection == null) {
            boolean isSlimEnabled = configuration.isSlimEnabled();

            ElvavoConnectionConfiguration config = createConfiguration();

            if (isSlimEnabled)
                connection = new ElvavoXMPPTCPConnection(config, ElvavoSlimXMPPMapImpl.getDefault());
            else
                connection = new ElvavoXMPPTCPConnection(config);

            connection.setConnectionListener(new MyElvavoXMPPConnectionListener(this));
            connection.setPresenceSyncListener(new MyElvavoUserPresenceSyncListener());

            connection.addConnectionListener(this);

            registerListeners();
        }
        return connection;
    }

    /**
     * Only drops the reference and does not close the socket; callers close it first or call this
     * after Smack reports the connection closed.
     */
    private synchronized void clearConnection() {
        connection = null;
    }

    /**
     * Called only from getConnection, right after the new connection is assigned, so connection is
     * non-null here. Packet listeners are attached to that connection object only, which is why
     * each rebuilt connection needs them again.
     */
    private void registerListeners() {
        if (configuration.isSSOEnabled())
            connection.setSsoEnabled(true);

        registerListener(connection);
        addMessageListener(connection);
        addPingListener(connection);
        addRosterListener(connection);
        addAllocateResourcesListener(connection);
    }

    @Override
    public ChannelConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Connect and Authenticate with the server
     *
     * @param username   username to Authenticate
     * @param carrier    carrier to for connection
     * @param password   password to Authenticate
     * @param token      token to for connection
     * @param saveConfig will save login info into configuration or not ?
     * @return ElvavoError code
     */
    synchronized private int connectInternal(String username, String carrier, String password, String token, boolean saveConfig) {
        int error = ElvavoError.NO_ERROR.getCode();

        Log.info(logTag, "Username:" + username);
        Log.info(logTag, "Password:" + (password == null ? null : "******"));
        Log.info(logTag, "Token:" + (token == null ? null : "******"));
        Log.info(logTag, "Carrier:" + carrier);

        //validate state
        if (!connecting.compareAndSet(false, true)) {
            Log.error(logTag, "Channel is connecting...DONT start another connecting now!");
            return ElvavoError.NO_ERROR.getCode();
        }

        final String _currentUser = getCurrentUser();
        Log.info(logTag, "currentUser:" + _currentUser);
        // The user and server parts of the full JID are compared case-insensitively: for "u@c/r"
        // the name is "u" and the server is "c". A match returns early and clears the flag; any
        // other user causes a disconnect, and the method goes on to connect the new user.
        if (isAuthenticated() && _currentUser != null) {
            final String _userNameAuthenticated = StringUtils.parseName(_currentUser);
            final String _carrierAuthenticated = StringUtils.parseServer(_currentUser);
            if (username.equalsIgnoreCase(_userNameAuthenticated) && carrier.equalsIgnoreCase(_carrierAuthenticated)) {
                Log.debug(logTag, "Already authenticated with user:" + _currentUser);
                connecting.set(false);
                return ElvavoError.NO_ERROR.getCode();
            } else {
                Log.debug(logTag, "Channel is disconnection because of connect with another user");
                disconnect();
            }
        }

        // save to configuration & load from configuration
        if (saveConfig) {
            configuration.setUserName(username);
            configuration.setCarrier(carrier);
            configuration.setUserPassword(password);
            configuration.setUserToken(token);

        }
        // If disconnect or an earlier failure cleared the connection, this builds a new one from
        // the current configuration.
        ElvavoXMPPTCPConnection conn = getConnection();
        ElvavoConnectionConfiguration config = conn.getConfiguration();

        try {
            // The cached connection's settings are overwritten with this call's arguments on every
            // attempt. Exceptions from these setters are only logged, and the connect below still
            // runs.
            config.setLoginInfo(username, password, configuration.getResource());
            config.setAuthToken(token);
            config.setServiceName(carrier);
            config.setConnectTimeout(configuration.getConnectionTimeout());

            // Username "u", carrier "c" and resource "r" give "u@c/r", which genSignature signs
            // for the server to check.
            String uniqueUserId = username + "@" + carrier + "/" + configuration.getResource();
            config.setVerifySig(configuration.genSignature(uniqueUserId));

            // Authentication
            config.setVerifyCapabilities(configuration.getVerifyCapabilities());
            config.setVerifyExpires(configuration.getVerifyExpires());
            config.setVerifyCapsig(configuration.getVerifyCapsig());
            config.setVerifyNonce(configuration.getVerifyNonce());

        } catch (Exception e) {
            Log.warn(logTag, "Failed to set configuration", e);
        }

        try {
            Log.info(logTag, "ChannelConfiguration:" + configuration.toJsonString());
            Log.info(logTag, "Connecting by thread:" + Thread.currentThread().getName() + " at:" + System.currentTimeMillis());
            conn.connect();
        } catch (Exception e) {
            // A ConnectionException holds one entry per host that was tried, and each entry's
            // cause is logged with its index.
            if (e instanceof SmackException.ConnectionException) {
                List<HostAddress> errors = ((SmackException.ConnectionException) e).getFailedAddresses();
                for (int index = 0; index < errors.size(); index++) {
                    Log.warn(logTag, "ElvavoConnect Error on connect, host " + index + " failed because:", errors.get(index).getException());
                }
                error = ElvavoError.NETWORK_NOT_AVAILABLE.getCode();

            } else {
                Log.warn(logTag, "ElvavoConnect Error on connect", e);
                error = ElvavoError.UNKNOWN.getCode();
            }
            // Clears the connecting flag and the connection reference and notifies creation
            // listeners, so a later call can try again.
            onConnectionFailed(e);
        }

        return error;
    }

    /**
     * If carrier, password or token is null, returns UNKNOWN_USER without touching the connection
     * or the flag; otherwise connects and saves the values into configuration.
     */
    public int connect(String username, String carrier, String password, String token) {
        if (carrier == null || password == null || token == null) {
            return ElvavoError.UNKNOWN_USER.getCode();
        }
        return connectInternal(username, carrier, password, token, true);
    }

    /**
     * Copies the capability, signature, expiry and device secret values stored in ElvavoDatabase
     * into configuration, where connectInternal reads them through the getVerify* calls.
     */
    private void loadVerificationSettings() {
        String verityCapabilities = ElvavoDatabase.Connection.verityCapabilities.getString();
        String verifyCapabilitySignature = ElvavoDatabase.Connection.verifyCapabilitySignature.getString();
        String verityExpires = ElvavoDatabase.Connection.verityExpires.getString();
        String deviceSecret = ElvavoDatabase.Connection.getDeviceSecret();

        configuration.setVerifyCapabilities(verityCapabilities);
        configuration.setVerifyCapsig(verifyCapabilitySignature);
        configuration.setVerifyExpires(verityExpires);
        configuration.setDeviceSecret(deviceSecret);
    }

    /**
     * Reconnects from stored state: it loads verification settings, then stops with a logged error
     * if carrier, resource or username is missing. The error code from connect is discarded, so a
     * null stored password or token ends quietly as UNKNOWN_USER.
     */
    public void startConnecting() {
        loadVerificationSettings();

        String jsonStringConfig = configuration.toJsonString();
        if (jsonStringConfig != null)
            Log.info(logTag, "ChannelConfiguration:" + jsonStringConfig);

        if (configuration.getCarrier() == null) {
            Log.error(logTag, "CANNOT START CONNECTING, carrier is null!");
            return;
        }

        if (configuration.getResource() == null) {
            Log.error(logTag, "CANNOT START CONNECTION, resource is null!");
            return;
        }

        final String username = configuration.getUserName();
        if (TextUtils.isEmpty(username)) {
            Log.error(logTag, "CANNOT START USER CONNECTION with username empty");
            return;
        }

        connect(username, configuration.getCarrier(), configuration.getUserPassword(), configuration.getUserToken());
    }

    /**
     * Clears the inherited online field, copies the connection reference under the monitor, then
     * closes the copied connection. An exception from closing is only logged, and clearConnection
     * still runs, so the next getConnection builds a new connection.
     */
    public void disconnect() {
        online = null;
        ElvavoXMPPTCPConnection conn;
        synchronized (this) {
            conn = connection;
        }
        if (conn != null) {
            Log.info(logTag, "ElvavoChannel:" + this + " will disconnect connection");
            try {
                if (conn.isConnected()) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                Log.warn(logTag, "Error on disconnecting XMPP", e);
            }
            clearConnection();
        }
    }

    /**
     * Removes the static creation listener first, so no further creation events reach this
     * channel, then disconnects and calls the inherited reset.
     */
    public void shutdown() {
        ElvavoXMPPTCPConnection.removeConnectionCreationListener(this);
        disconnect();
        reset();
    }

    /**
     * Reads the full JID set by setLoginInfo; through getConnection it may build a connection if
     * none exists.
     */
    private String getCurrentUser() {
        return getConnection().getConfiguration().getFullJid();
    }

    /**
     * Reached from the SSO login callback. It clears the connecting flag and, when present, stores
     * the new SSO token as the user token so that a later startConnecting uses it.
     */
    private void onChannelCreated(String token, String sso_time) {
        Log.debug(logTag, "Channel Created!!!");
        connecting.set(false);

        if (token != null) {
            configuration.setUserToken(token);
        }

        String jid = getConnection().getConfiguration().getFullJid();
        for (ChannelCreationListener l : getCreationListeners()) {
            // The server time is parsed again for each listener, and each listener gets the same
            // full JID.
            Date date = ElvavoStringUtils.parseDate(sso_time);
            l.onPacketDelivered(this, jid, date);
        }
    }

    /**
     * A SASL failure notifies listeners with STREAM_NO_AUTHORIZED only when it is "not-authorized"
     * or an SSO device failure; other SASL failures reach no listener. Any other exception is
     * passed on as UNKNOWN, and then the configuration moves to its next server.
     */
    private void onConnectionFailed(Exception e) {
        Log.warn(logTag, "ChannelConnectionFailed!!!");
        connecting.set(false);
        clearConnection();

        if (e instanceof SASLErrorException) {
            SASLMechanism.SASLFailure saslFailure = ((SASLErrorException) e).getSASLFailure();

            ElvavoSSOPacket ssoFailurePacket = (e instanceof ElvavoSASLErrorException ?
                    ((ElvavoSASLErrorException) e).getSSOFailurePacket() : null);

            if (isNotAuthorized(saslFailure) || isDeviceSsoFailure(ssoFailurePacket)) {
                //Contact is unauthorized access
                for (ChannelCreationListener l : getCreationListeners()) {
                    l.onError(ElvavoError.STREAM_NO_AUTHORIZED, e.getMessage());
                }
            }
        } else {
            //For unknown exceptions, just pass it to application listeners
            for (ChannelCreationListener l : getCreationListeners()) {
                l.onError(ElvavoError.UNKNOWN, e.getMessage());
            }

            // The connection reference was cleared above, so the next getConnection reads server
            // info from configuration again. The warning is logged when nextServer returns true.
            if (configuration.nextServer()) {
                Log.warn(logTag, "Tried all servers but still failed!");
            }
        }
    }

    /**
     * A null failure gives false; otherwise the SASL error string must equal "not-authorized",
     * ignoring case.
     */
    private boolean isNotAuthorized(SASLMechanism.SASLFailure saslFailure) {
        return ((saslFailure != null) && "not-authorized".equalsIgnoreCase(saslFailure.getSASLErrorString()));
    }

    /**
     * A null packet or reason gives false; a reason such as "Device limit reached" contains
     * "device" after lower-casing and gives true.
     */
    private boolean isDeviceSsoFailure(ElvavoSSOPacket ssoFailurePacket) {
        String failureReason = (ssoFailurePacket == null ? null : ssoFailurePacket.getReason());
        return ((failureReason != null) && failureReason.toLowerCase().contains("device"));
    }

    /**
     * Sends every Message packet, of any type, to the shared message listener.
     */
    private void addMessageListener(ElvavoXMPPTCPConnection conn) {
        PacketTypeFilter packetFilter = new PacketTypeFilter(Message.class);
        conn.addPacketListener(messageListener, packetFilter);
    }

    /**
     * Answers each incoming ElvavoPingPacket with a new one that carries the same packet ID, so
     * the reply can be matched to the request. It is sent through the inherited sendPacket with no
     * response listener.
     */
    private void addPingListener(ElvavoXMPPTCPConnection conn) {
        PacketTypeFilter packetFilter = new PacketTypeFilter(ElvavoPingPacket.class);

        if (pingListener == null) {
            pingListener = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    Log.info(logTag, "Received:" + packet.toXML());

                    ElvavoPingPacket ping = new ElvavoPingPacket();
                    ping.setPacketID(packet.getPacketID());

                    Log.info(logTag, "Sent:" + ping.toXML());

                    sendPacket(ping, (IElvavoPacketListener) null);
                }
            };
        }
        conn.addPacketListener(pingListener, packetFilter);
    }

    /**
     * Registered only when a roster listener was supplied; it then gets both roster packets and
     * block IQs through one OrFilter.
     */
    private void addRosterListener(ElvavoXMPPTCPConnection conn) {
        if (rosterListener != null) {
            PacketTypeFilter filter1 = new PacketTypeFilter(ElvavoRosterPacket.class);
            PacketTypeFilter filter2 = new PacketTypeFilter(ElvavoBlockIQ.class);
            OrFilter orFilter = new OrFilter(filter1, filter2);
            conn.addPacketListener(rosterListener, orFilter);
        }
    }

    /**
     * Sends ElvavoAllocateResources packets to the listener given to the constructor.
     */
    private void addAllocateResourcesListener(ElvavoXMPPTCPConnection conn) {
        PacketTypeFilter filter = new PacketTypeFilter(ElvavoAllocateResources.class);
        conn.addPacketListener(allocateResourcesListener, filter);
    }

    /**
     * Calling this after the connection was cleared builds a new, unconnected connection, which
     * reports false.
     */
    public boolean isConnected2() {
        ElvavoXMPPTCPConnection conn = getConnection();
        return conn != null && conn.isConnected();
    }

    /**
     * True only when the socket is connected and Smack reports the session authenticated.
     */
    public boolean isAuthenticated() {
        ElvavoXMPPTCPConnection conn = getConnection();
        return isConnected2() && conn.isAuthenticated();
    }

    /**
     * Resets the offline message counter before fetching offline messages.
     */
    @Override
    public int sendOfflineFetchRequest() {
        messageListener.resetOfflineCounter();
        return super.sendOfflineFetchRequest();
    }

    @Override
    public boolean isConnected() {
        if (!isAuthenticated()) {
            return false;
        }

        String _username = getCurrentUser();
        String user = _username != null ? StringUtils.parseName(_username) : null;
        return (user != null);
    }

    @Override
    public void connected(XMPPConnection conn) {
        Log.info(logTag, "<ConnectionListener> connected");

        for (ChannelCreationListener l : getCreationListeners()) {
            l.onPacketReceived(this);
        }
    }

    @Override
    public void authenticated(XMPPConnection conn) {
        Log.info(logTag, "<ConnectionListener> authenticated");
        messageListener.resetOfflineCounter();
        messageListener.clearMessageCache();
    }

    @Override
    public void connectionClosed() {
        Log.info(logTag, "<ConnectionListener> connectionClosed");

        clearConnection();

        getConfiguration().resetServer();
        for (ChannelConnectionListener l : getConnectionListeners()) {
            l.onConnected();
        }
    }

    @Override
    public void connectionClosedOnError(Exception arg0) {
        Log.info(logTag, "<ConnectionListener> connectionClosedOnError");

        clearConnection();

        getConfiguration().resetServer();
        for (ChannelConnectionListener l : getConnectionListeners()) {
            l.onConnectionFailed(arg0);
        }
    }

    @Override
    public void reconnectingIn(int seconds) {
        Log.info(logTag, "<ConnectionListener> reconnectingIn " + seconds);
    }

    @Override
    public void reconnectionFailed(Exception e) {
        Log.info(logTag, "<ConnectionListener> reconnectionFailed", e);
    }

    @Override
    public void reconnectionSuccessful() {
        Log.info(logTag, "<ConnectionListener> reconnectionSuccessful");

        for (ChannelConnectionListener l : getConnectionListeners()) {
            l.onDisconnected();
        }
    }

    @Override
    public void connectionCreated(XMPPConnection conn) {
        Log.info(logTag, "<ConnectionListener> connectionCreated");

        for (ChannelCreationListener l : getCreationListeners()) {
            l.onPacketReceived(this);
        }
    }

    /**
     * Holds the channel through a WeakReference so the connection does not keep it reachable; once
     * the channel is collected, callbacks log and return.
     */
    private final static class MyElvavoXMPPConnectionListener implements ElvavoXMPPTCPConnection.ElvavoXMPPTCPConnectionListener {
        private final WeakReference<ElvavoChannel> channelRef;

        MyElvavoXMPPConnectionListener(ElvavoChannel chatChannel) {
            channelRef = new WeakReference<ElvavoChannel>(chatChannel);
        }

        @Override
        public void onSsoLogin(ElvavoXMPPTCPConnection elvavoXMPPTCPConnection, String ssoToken, String time) {
            Log.info(logTag, "<ElvavoXMPPTCPConnectionListener> onSSOAuthenticated ssoToken: " + (ssoToken == null ? null : "******") + ", time: " + time);

            Date serverTime = ElvavoStringUtils.parseDate(time);
            if (serverTime != null) {
                SystemClock.getInstance().setCurrentTime(serverTime.getTime());
            }

            final ElvavoChannel channel = channelRef.get();
            if (channel == null) {
                Log.verbose(logTag, "The connection was released.");
                return;
            }

            channel.onChannelCreated(ssoToken, time);
        }

        @Override
        public void onConnectionError(ElvavoXMPPTCPConnection connection, Exception e) {
            Log.info(logTag, "<ElvavoXMPPTCPConnectionListener> onAuthenticationFailed", e);

            final ElvavoChannel channel = channelRef.get();
            if (channel == null) {
                Log.verbose(logTag, "The connection was released.");
                return;
            }

            channel.onConnectionFailed(e);
        }
    }

    /**
     * Keeps the presence-sync state in ElvavoDatabase, so it outlives the connection; it reads as
     * false when nothing has been stored.
     */
    private static class MyElvavoUserPresenceSyncListener implements ElvavoXMPPTCPConnection.ElvavoUserPresenceSyncListener {

        @Override
        public boolean isPresenceSync() {
            return ElvavoDatabase.UserPresence.userAvailable.getBooleanOrDefault(false);
        }

        @Override
        public void setPresenceSync(boolean presenceSync) {
            ElvavoDatabase.UserPresence.userAvailable.setBoolean(presenceSync);
        }
    }

    @Override
    protected synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public java.lang.Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setName("Elvavo Channel Executor");
                    return thread;
                }
            });
        }

        return executor;
    }
}
