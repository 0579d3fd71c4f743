package org.jivesoftware.smack.tcp;

import android.util.Log;

import de.measite.smack.AndroidDebugger;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ElvavoConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.debugger.ConsoleDebugger;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.elvavo.ElvavoAndroidDebugger;
import org.jivesoftware.smack.elvavo.ElvavoCreationDate;
import org.jivesoftware.smack.elvavo.ElvavoObservableSlimWriter;
import org.jivesoftware.smack.elvavo.ElvavoSSOStreamWriter;
import org.jivesoftware.smack.elvavo.ElvavoSlimXMPPMap;
import org.jivesoftware.smack.packet.ElvavoSSOPacket;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.sasl.ElvavoSASLDigestMD5Mechanism;
import org.jivesoftware.smack.sasl.ElvavoSASLErrorException;
import org.jivesoftware.smack.sasl.SASLMechanism;

public class ElvavoXMPPTCPConnection extends XMPPTCPConnection {
    private static final String TAG = ElvavoXMPPTCPConnection.class.getSimpleName();

    public interface ElvavoXMPPTCPConnectionListener {
        void onSsoLogin(ElvavoXMPPTCPConnection connection, String token, String user);
        void onConnectionError(ElvavoXMPPTCPConnection connection, Exception error);
    }

    public interface ElvavoUserPresenceSyncListener {
        void setPresenceSync(boolean isActive);
        boolean isPresenceSync();
    }

    private boolean ssoEnabled = false;
    private PacketListener ssoListener = null;
    private PacketListener saslListener = null;
    private ElvavoXMPPTCPConnectionListener connectionListener = null;
    private ElvavoUserPresenceSyncListener presenceSyncListener = null;
    private ElvavoSlimXMPPMap slimMap = null;
    // the server's SSO stream header is held back while connecting and handed on once connected
    private volatile boolean holdSsoPacket = false;
    private ElvavoSSOPacket heldSsoPacket = null;
    private final Object ssoPacketLock = new Object();

    static {
        // Runs once per class load, before any connection is constructed.
        SASLAuthentication.registerSASLMechanism("DIGEST-MD5", ElvavoSASLDigestMD5Mechanism.class);
    }

    /**
     * With this map, every name, value and text is returned unchanged, and isPassThrough reports
     * true.
     */
    public ElvavoXMPPTCPConnection(ElvavoConnectionConfiguration config) {
        this(config, new ElvavoSlimXMPPMap() {
            @Override
            public String toSlimElementName(String value) {
                return value;
            }

            @Override
            public String fromSlimElementName(String value) {
                return value;
            }

            @Override
            public String toSlimAttributeName(String value) {
                return value;
            }

            @Override
            public String fromSlimAttributeName(String value) {
                return value;
            }

            @Override
            public String toSlimAttributeValue(String value) {
                return value;
            }

            @Override
            public String fromSlimAttributeValue(String value) {
                return value;
            }

            @Override
            public String toSlimText(String combine) {
                return combine;
            }

            @Override
            public String fromSlimText(String value) {
                return value;
            }

            @Override
            public boolean isPassThrough() {
                return true;
            }
        });
    }

    /**
     * slimMap is set right after super(config), before the listeners are added.
     */
    public ElvavoXMPPTCPConnection(ElvavoConnectionConfiguration config, ElvavoSlimXMPPMap map) {
        super(config);
        this.slimMap = map;
        registerSaslMechanisms();
        initSsoListener();
        initSaslListener();
    }

    @Override
    public ElvavoConnectionConfiguration getConfiguration() {
        return (ElvavoConnectionConfiguration) super.getConfiguration();
    }

    /**
     * The server's stream header is held until connecting is done, then delivered to the SSO
     * listener; without an SSO header the credentials are used.
     */
    @Override
    protected void connectInternal() throws SmackException, IOException, XMPPException {
        heldSsoPacket = null;
        holdSsoPacket = true;
        // The packets are read by the app's own reader; initConnection sets both up.
        if (packetReader == null || packetWriter == null) {
            packetWriter = new PacketWriter(this);
            packetReader = new ElvavoPacketReader(this);
        }
        try {
            super.connectInternal();
        } finally {
            synchronized (ssoPacketLock) {
                holdSsoPacket = false;
            }
        }
        ElvavoSSOPacket packet;
        synchronized (ssoPacketLock) {
            packet = heldSsoPacket;
            heldSsoPacket = null;
        }
        if (packet != null) {
            processPacket(packet);
        } else {
            handleSsoPacket(null);
        }
    }

    /**
     * Every packet received is stamped with its time of arrival before it is handed on.
     */
    @Override
    protected void processPacket(Packet packet) {
        if (packet != null && ElvavoCreationDate.getCreationDate(packet) < 0) {
            ElvavoCreationDate.setCreationDate(packet, System.currentTimeMillis());
        }
        super.processPacket(packet);
    }

    void onSsoPacketReceived(ElvavoSSOPacket packet) {
        synchronized (ssoPacketLock) {
            if (holdSsoPacket) {
                heldSsoPacket = packet;
                return;
            }
        }
        processPacket(packet);
    }

    /**
     * The opening stream header sent when SSO is on.
     */
    private String buildSsoStreamHeader() {
        ElvavoConnectionConfiguration config = getConfiguration();
        ElvavoSSOPacket packet = new ElvavoSSOPacket();
        packet.setLang("en");
        packet.setFrom(config.getFullJid());
        packet.setTo(getServiceName());
        packet.setAppKey(config.getAppKey());
        packet.setSdkVersion(config.getSdkVersion());
        packet.setToken(config.getAuthToken());
        packet.setCapabilities(config.getVerifyCapabilities());
        packet.setExpires(config.getVerifyExpires());
        packet.setCapsig(config.getVerifyCapsig());
        packet.setNonce(config.getVerifyNonce());
        packet.setSig(config.getVerifySig());
        return packet.buildXml();
    }

    @Override
    protected void initDebugger() {
        // Both reader and writer must be set before this runs; otherwise a NullPointerException is thrown.
        if (reader == null || writer == null) {
            throw new NullPointerException("Reader or writer isn't initialized.");
        }
        // Without the debugger, the slim writer is put on here; the debugger puts it on itself. The
        // packet reader reads the slim stream through the slim parser.
        if (!slimMap.isPassThrough() && !config.isDebuggerEnabled()) {
            writer = new ElvavoObservableSlimWriter(writer, slimMap);
        }
        initDebuggerInternal();
        writer = new ElvavoSSOStreamWriter(writer, new ElvavoSSOStreamWriter.HeaderSource() {
            @Override
            public String getStreamHeader() {
                return isSsoEnabled() ? buildSsoStreamHeader() : null;
            }
        });
    }

    private void initDebuggerInternal() {
        // If debugging is enabled, wrap the reader and writer with the debugger.
        if (config.isDebuggerEnabled()) {
            Class debuggerClass = null;
            // A new debugger is built only when debugger is null. Otherwise the existing one wraps the
            // current reader and writer.
            if (debugger == null) {
                try {
                    debuggerClass = ElvavoAndroidDebugger.class;
                } catch (Exception e) {
                    try {
                        debuggerClass = AndroidDebugger.class;
                    } catch (Exception ee) {
                        try {
                            debuggerClass = ConsoleDebugger.class;
                        } catch (Exception eeee) {
                            eeee.printStackTrace();
                        }
                    }
                }

                // Initialize the debugger
                try {
                    // The constructor is looked up as (XMPPConnection, Writer, Reader), so writer is
                    // passed before reader. Any failure here, including a missing constructor, is
                    // rethrown as IllegalArgumentException carrying the cause.
                    Constructor constructor = debuggerClass.getConstructor(XMPPConnection.class, Writer.class,
                            Reader.class);
                    debugger = (SmackDebugger) constructor.newInstance(this, writer, reader);
                    // Only a ElvavoAndroidDebugger receives the slim map; other debugger classes
                    // never see it.
                    if (debugger instanceof ElvavoAndroidDebugger) {
                        ElvavoAndroidDebugger androidDebugger = (ElvavoAndroidDebugger) debugger;
                        androidDebugger.setSlimMap(slimMap);
                    }
                    // The reader is taken from the debugger itself, while the writer is wrapped by
                    // newConnectionWriter.
                    reader = debugger.getReader();
                    writer = debugger.newConnectionWriter(writer);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Can't initialize the configured debugger!", e);
                }
            }
            else
            {
                reader = debugger.newConnectionReader(reader);
                writer = debugger.newConnectionWriter(writer);
            }
        }
    }

    public void setConnectionListener(ElvavoXMPPTCPConnectionListener listener) {
        connectionListener = listener;
    }

    public void setPresenceSyncListener(ElvavoUserPresenceSyncListener listener) {
        presenceSyncListener = listener;
    }

    private void registerSaslMechanisms() {
        Collection<String> mechanisms = new ArrayList<>();
        mechanisms.add("DIGEST-MD5");
        getSASLAuthentication().setAvailableSASLMethods(mechanisms);
    }

    private void handleSsoLogin() {
        authenticated = true;
        if (config.isDebuggerEnabled()) {
            // userHasLogged is called only when debugging is enabled and a debugger already exists.
            if (debugger != null) {
                debugger.userHasLogged(getConfiguration().getFullJid());
            }
        }
    }

    boolean isSsoEnabled() {
        return ssoEnabled;
    }

    public void setSsoEnabled(boolean enable) {
        ssoEnabled = enable;
    }

    @Override
    protected String bindResourceAndEstablishSession(String resource) throws XMPPException.XMPPErrorException, SmackException.ResourceBindingNotOfferedException, SmackException.NoResponseException, SmackException.NotConnectedException {
        return null;
    }

    ElvavoSlimXMPPMap getSlimMap() {
        return slimMap;
    }

    // ***********************************************************************
    // SASL operation
    private void initSaslListener() {
        // The listener object is created once per instance and reused if this runs again.
        if (saslListener == null) {
            saslListener = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    handleSaslPacket(packet);
                }
            };
        }
        PacketListener listener = saslListener;
        PacketTypeFilter failure = new PacketTypeFilter(SASLMechanism.SASLFailure.class);
        PacketTypeFilter success = new PacketTypeFilter(SASLMechanism.Success.class);
        // Only SASLFailure and Success packets reach handleSaslPacket through this filter.
        OrFilter filter = new OrFilter(failure, success);
        addPacketListener(listener, filter);
    }

    private void handleSaslPacket(Packet packet) {
        // A failure is reported as a ElvavoSASLErrorException under "DIGEST-MD5", the only
        // mechanism registered above. A Success is only logged and gives no listener callback.
        if (packet instanceof SASLMechanism.SASLFailure) {
            // login failed
            SASLMechanism.SASLFailure failure = (SASLMechanism.SASLFailure) packet;
            logDebug("failed to connect with error:" + failure.getSASLErrorString());
            notifyListenerConnectionError(new ElvavoSASLErrorException("DIGEST-MD5", failure));
        }
        else if (packet instanceof SASLMechanism.Success) {
            // login success
            logDebug("success to connect:" + packet.toXML());
        }
        else {
            logDebug("SASL connecting failed by timeout, notify result");
            notifyListenerConnectionError(new SocketTimeoutException("SASLMechanism.Failure condition:TIMEOUT"));
        }
    }

    // ***********************************************************************
    // SSO operation
    private void initSsoListener() {
        if (ssoListener == null) {
            ssoListener = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    handleSsoPacket(packet);
                }
            };
        }
        PacketListener listener = ssoListener;
        // Only ElvavoSSOPacket instances pass this filter, and the cast in handleSsoPacket relies
        // on that.
        PacketTypeFilter filter = new PacketTypeFilter(ElvavoSSOPacket.class);
        addPacketListener(listener, filter);
    }

    private void handleSsoPacket(Packet packet) {
        ElvavoSSOPacket ssoPacket = (ElvavoSSOPacket) packet;
        // getSsoResult never returns null, so elvavoResult is null only when packet is null.
        ElvavoSSOPacket.SSOResult elvavoResult = ssoPacket == null ? null : ssoPacket.getSsoResult();
        // A null packet and auth_required both go on to the credential login below. success and
        // error are reported to the listener. unknown matches no branch, so nothing is notified.
        if (elvavoResult == null || elvavoResult == ElvavoSSOPacket.SSOResult.auth_required) {
            if (elvavoResult == null) {
                // no SSO packet was received, fall back to the SASL connection
                logMessage("sso connect failed as timeout, start sasl connecting");
            } else {
                // Example: a reason of "Device limit reached" contains "device", so SASL is
                // skipped and the SSO packet is reported as the error.
                if (shouldRetrySasl(ssoPacket)) {
                    logMessage("sso connect failed as token expired, start sasl connection");
                } else {
                    notifyListenerConnectionError(new ElvavoSASLErrorException("DIGEST-MD5", ssoPacket));
                    return;
                }
            }

            try {
                String username = getConfiguration().getUsername();
                String pwd = getConfiguration().getPassword();
                String resource = getConfiguration().getResource();
                // All three values must be non-null before login is called. The password shows only as
                // "***" in the message.
                if (username == null || pwd == null || resource == null) {
                    String error = "SSO auth_required, cannot start SASL, username:" + username + " resource:" + resource + " password:" + (pwd == null ? null : "***");
                    logMessage(error);
                    notifyListenerConnectionError(new NullPointerException(error));
                    return;
                }
                login(username, pwd, resource);
            } catch (Exception e) {
                logError(e.getMessage(), e);
                // A NotConnectedException from disconnect() is only logged, so the original exception still
                // reaches the listener.
                try {
                    disconnect();
                } catch (SmackException.NotConnectedException ee) {
                    logError("Error on disconnect", ee);
                }
                notifyListenerConnectionError(e);
            }
        }
        else if (elvavoResult == ElvavoSSOPacket.SSOResult.success) {
            String token = ssoPacket.getToken();
            // The token itself is never logged, only "***" or null.
            logDebug("New sso token:" + (token == null ? null : "***"));
            // This runs before the listener is told, so authenticated is already true when onSsoLogin fires.
            handleSsoLogin();
            notifySsoLogin(token, ssoPacket.getUser());
        }
        else if (elvavoResult == ElvavoSSOPacket.SSOResult.error) {
            notifyListenerConnectionError(new ElvavoSASLErrorException("DIGEST-MD5", ssoPacket));
        }
    }

    private boolean shouldRetrySasl(ElvavoSSOPacket packet) {
        String reason = packet.getReason();
        // Returns true when reason is null or lacks "device" in any letter case. For example,
        // "token expired" gives true.
        return reason == null || reason.toLowerCase().contains("device") == false;
    }

    private void notifySsoLogin(String token, String user) {
        if (connectionListener != null) {
            connectionListener.onSsoLogin(this, token, user);
        }
    }

    /**
     * With no listener set, errors are dropped, not queued. notifySsoLogin behaves the same way.
     */
    private void notifyListenerConnectionError(Exception error) {
        if (connectionListener != null) {
            connectionListener.onConnectionError(this, error);
        }
    }

    // ***********************************************************************
    // presence sync operation

    public boolean isPresenceSyncActive() {
        // False whenever no presence sync listener is set. setPresenceSyncAvailable is ignored in
        // that case.
        return presenceSyncListener != null && presenceSyncListener.isPresenceSync();
    }

    public void setPresenceSyncAvailable(boolean enable) {
        if (presenceSyncListener != null) {
            presenceSyncListener.setPresenceSync(enable);
        }
    }

    // ***********************************************************************
    // Log operation
    private void logDebug(String message) {
        // Nothing is logged unless debugging is enabled.
        if (config.isDebuggerEnabled()) {
            Log.d(TAG, message);
        }
    }

    /**
     * Plain messages go out at error level.
     */
    private void logMessage(String message) {
        logError(message, null);
    }

    private void logError(String error, Exception exception) {
        if (config.isDebuggerEnabled()) {
            if (error != null) {
                Log.e(TAG, error);
            }
            // The stack trace goes to standard error through printStackTrace, not to Log.
            if (exception != null) {
                exception.printStackTrace();
            }
        }
    }
}
