package org.jivesoftware.smack.tcp;

import android.util.Log;

import de.measite.smack.AndroidDebugger;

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

    static {
        // Runs once per class load, before any connection is constructed.
        SASLAuthentication.a("DIGEST-MD5", ElvavoSASLDigestMD5Mechanism.class);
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

    public ElvavoConnectionConfiguration getConfiguration() {
        return (ElvavoConnectionConfiguration) super.a();
    }

    @Override
    public ConnectionConfiguration a() {
        return getConfiguration();
    }

    @Override
    protected void v() {
        // Both g and h must be set before this runs; otherwise a NullPointerException is thrown.
        if (g == null || h == null) {
            throw new NullPointerException("Reader or writer isn't initialized.");
        }
        // If debugging is enabled, wrap the reader and writer with the debugger.
        if (k.i()) {
            Class debuggerClass = null;
            // A new debugger is built only when f is null. Otherwise the existing one wraps the
            // current g and h.
            if (f == null) {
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
                    // The constructor is looked up as (XMPPConnection, Writer, Reader), so h is
                    // passed before g. Any failure here, including a missing constructor, is
                    // rethrown as IllegalArgumentException carrying the cause.
                    Constructor constructor = debuggerClass.getConstructor(XMPPConnection.class, Writer.class,
                            Reader.class);
                    f = (SmackDebugger) constructor.newInstance(this, h, g);
                    // Only a ElvavoAndroidDebugger receives the slim map; other debugger classes
                    // never see it.
                    if (f instanceof ElvavoAndroidDebugger) {
                        ElvavoAndroidDebugger androidDebugger = (ElvavoAndroidDebugger) f;
                        androidDebugger.setSlimMap(slimMap);
                    }
                    // The reader is taken from the debugger itself, while the writer is wrapped by
                    // newConnectionWriter.
                    g = f.getReader();
                    h = f.newConnectionWriter(h);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Can't initialize the configured debugger!", e);
                }
            }
            else
            {
                g = f.newConnectionReader(g);
                h = f.newConnectionWriter(h);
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
        p().a(mechanisms);
    }

    private void handleSsoLogin() {
        m = true;
        if (k.i()) {
            // userHasLogged is called only when k.i() is true and a debugger f already exists.
            if (f != null) {
                f.userHasLogged(getConfiguration().w());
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
    protected String a(String resource) throws XMPPException.XMPPErrorException, SmackException.ResourceBindingNotOfferedException, SmackException.NoResponseException, SmackException.NotConnectedException {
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
                public void a(Packet packet) {
                    handleSaslPacket(packet);
                }
            };
        }
        PacketListener listener = saslListener;
        PacketTypeFilter failure = new PacketTypeFilter(SASLMechanism.SASLFailure.class);
        PacketTypeFilter success = new PacketTypeFilter(SASLMechanism.Success.class);
        // Only SASLFailure and Success packets reach handleSaslPacket through this filter.
        OrFilter filter = new OrFilter(failure, success);
        a(listener, filter);
    }

    private void handleSaslPacket(Packet packet) {
        // A failure is reported as a ElvavoSASLErrorException under "DIGEST-MD5", the only
        // mechanism registered above. A Success is only logged and gives no listener callback.
        if (packet instanceof SASLMechanism.SASLFailure) {
            // login failed
            SASLMechanism.SASLFailure failure = (SASLMechanism.SASLFailure) packet;
            logDebug("failed to connect with error:" + failure.getSASLErrorString());
            notifyConnectionError(new ElvavoSASLErrorException("DIGEST-MD5", failure));
        }
        else if (packet instanceof SASLMechanism.Success) {
            // login success
            logDebug("success to connect:" + packet.toXML());
        }
        else {
            logDebug("SASL connecting failed by timeout, notify result");
            notifyConnectionError(new SocketTimeoutException("SASLMechanism.Failure condition:TIMEOUT"));
        }
    }

    // ***********************************************************************
    // SSO operation
    private void initSsoListener() {
        if (ssoListener == null) {
            ssoListener = new PacketListener() {
                @Override
                public void a(Packet packet) {
                    handleSsoPacket(packet);
                }
            };
        }
        PacketListener listener = ssoListener;
        // Only ElvavoSSOPacket instances pass this filter, and the cast in handleSsoPacket relies
        // on that.
        PacketTypeFilter filter = new PacketTypeFilter(ElvavoSSOPacket.class);
        a(listener, filter);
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
                    notifyConnectionError(new ElvavoSASLErrorException("DIGEST-MD5", ssoPacket));
                    return;
                }
            }

            try {
                String username = getConfiguration().n();
                String pwd = getConfiguration().o();
                String resource = getConfiguration().p();
                // All three values must be non-null before b is called. The password shows only as
                // "***" in the message.
                if (username == null || pwd == null || resource == null) {
                    String error = "SSO auth_required, cannot start SASL, username:" + username + " resource:" + resource + " password:" + (pwd == null ? null : "***");
                    logMessage(error);
                    notifyConnectionError(new NullPointerException(error));
                    return;
                }
                b(username, pwd, resource);
            } catch (Exception e) {
                logError(e.getMessage(), e);
                // A NotConnectedException from q() is only logged, so the original exception still
                // reaches the listener.
                try {
                    q();
                } catch (SmackException.NotConnectedException ee) {
                    logError("Error on disconnect", ee);
                }
                notifyConnectionError(e);
            }
        }
        else if (elvavoResult == ElvavoSSOPacket.SSOResult.success) {
            String token = ssoPacket.getToken();
            // The token itself is never logged, only "***" or null.
            logDebug("New sso token:" + (token == null ? null : "***"));
            // This runs before the listener is told, so m is already true when onSsoLogin fires.
            handleSsoLogin();
            notifySsoLogin(token, ssoPacket.getUser());
        }
        else if (elvavoResult == ElvavoSSOPacket.SSOResult.error) {
            notifyConnectionError(new ElvavoSASLErrorException("DIGEST-MD5", ssoPacket));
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
    private void notifyConnectionError(Exception error) {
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
        // Nothing is logged unless k.i() returns true.
        if (k.i()) {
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
        if (k.i()) {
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
