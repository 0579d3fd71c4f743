/*
 * Gathers connection settings through Builder, then at construction combines them into one
 * configuration object with stored user, connection and allocation data from ElvavoDatabase, the
 * language preference and device details. The constructor derives the MUMSApplication and
 * MUMSMobileDevice descriptors and the XMPP server list from those inputs, so its assignment order
 * matters. Most settings are final after build. User id, session id, device token, language and
 * the server list stay mutable behind synchronized accessors, and refreshServerList rebuilds the
 * list from the database on demand.
 */
package com.elvavo.connect.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.elvavo.Log;
import com.elvavo.channel.XMPPServerInfo;
import com.elvavo.chat.outgoing.SendMessageConfiguration;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.management.messages.dto.MUMSApplication;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.dto.MUMSMobileDevice;
import com.elvavo.utils.DeviceInfoHelper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ElvavoConnectConfiguration {
    /**
     * Fluent builder: each with-setter stores its argument and returns this. The constructor of
     * the outer class does all derived work, including parsing, database reads and device queries,
     * so nothing is checked until build.
     */
    public static class Builder {
        private final Context context;

        private String applicationName;
        private String applicationKey;
        private String applicationGroup;
        private String applicationIdentifier;
        private String applicationVersion;
        private String platformIdentifier;
        private String developerKey;
        private String clientBuild;
        private String clientType;
        private String locale;

        private String[] hostStrings;

        private String[] serverHosts;

        /**
         * Defaults for the four timing values. Builder has no setter for them, so they change only
         * when the copy constructor takes them from an existing configuration.
         */
        private int keepAliveInterval = 60;
        private int connectTimeout = 30000;
        private int socketTimeout = 10000;
        private int responseTimeout = 30000;

        private boolean slimEnabled;
        private boolean nativeContactSyncDisabled;
        private boolean rosterDisabled;

        private String authenticationSecret;

        /**
         * Like the timing values these flags have no with-setter; gcmEnabled and pushEnabled are
         * carried over only by the copy constructor.
         */
        private boolean gcmEnabled = false;
        private boolean pushEnabled = false;
        private boolean offlineMode = false;
        /**
         * Evaluated once per Builder, so a builder uses the object returned by
         * SendMessageConfiguration.getInstance() unless withSendMessageConfiguration replaces it.
         */
        private SendMessageConfiguration sendMessageConfiguration = SendMessageConfiguration.getInstance();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Starts from an existing configuration by copying its application, host, timeout, flag
         * and secret fields. developerKey, clientBuild, clientType, locale and
         * sendMessageConfiguration keep this builder's defaults. The secret is copied in its
         * already decoded form, so it must not be passed through withAuthenticationSecret again.
         * Arrays are shared by reference.
         */
        public Builder(Context context, ElvavoConnectConfiguration rhs) {
            this.context = context;

            applicationName = rhs.applicationName;
            applicationKey = rhs.applicationKey;
            applicationGroup = rhs.applicationGroup;
            applicationIdentifier = rhs.applicationIdentifier;
            applicationVersion = rhs.applicationVersion;
            platformIdentifier = rhs.platformIdentifier;

            hostStrings = rhs.hostStrings;
            keepAliveInterval = rhs.keepAliveInterval;
            connectTimeout = rhs.connectTimeout;

            slimEnabled = rhs.slimEnabled;
            authenticationSecret = rhs.authenticationSecret;
            socketTimeout = rhs.socketTimeout;
            responseTimeout = rhs.responseTimeout;
            serverHosts = rhs.serverHosts;

            nativeContactSyncDisabled = rhs.nativeContactSyncDisabled;
            rosterDisabled = rhs.rosterDisabled;
            gcmEnabled = rhs.gcmEnabled;
            pushEnabled = rhs.pushEnabled;
        }

        public Builder withApplicationKey(String applicationKey) {
            this.applicationKey = applicationKey;
            return this;
        }

        public Builder withApplicationGroup(String applicationGroup) {
            this.applicationGroup = applicationGroup;
            return this;
        }

        public Builder withApplicationIdentifier(String applicationIdentifier) {
            this.applicationIdentifier = applicationIdentifier;
            return this;
        }

        public Builder withApplicationVersion(String applicationVersion) {
            this.applicationVersion = applicationVersion;
            return this;
        }

        public Builder withPlatformIdentifier(String platformIdentifier) {
            this.platformIdentifier = platformIdentifier;
            return this;
        }

        public Builder withDeveloperKey(String developerKey) {
            this.developerKey = developerKey;
            return this;
        }

        public Builder withClientBuild(String clientBuild) {
            this.clientBuild = clientBuild;
            return this;
        }

        public Builder withClientType(String clientType) {
            this.clientType = clientType;
            return this;
        }

        public Builder withLocale(String locale) {
            this.locale = locale;
            return this;
        }

        public Builder withHostStrings(String[] hostStrings) {
            this.hostStrings = hostStrings;
            return this;
        }

        public Builder withSlimEnabled(boolean slimEnabled) {
            this.slimEnabled = slimEnabled;
            return this;
        }

        /**
         * Expects the secret Base64-encoded. Null or empty input clears it to null; otherwise the
         * decoded bytes are read as UTF-8 text, so getAuthenticationSecret later returns the plain
         * value. Malformed Base64 makes Base64.decode throw IllegalArgumentException out of this
         * call.
         */
        public Builder withAuthenticationSecret(String base64Secret) {
            if (TextUtils.isEmpty(base64Secret)) {
                authenticationSecret = null;
            } else {
                byte[] base64SecretBytes = Base64.decode(base64Secret.getBytes(), Base64.DEFAULT); // Base64-decode the secret

                authenticationSecret =  new String(base64SecretBytes, Charset.forName("UTF-8"));
            }
            return this;
        }

        public Builder withServerHosts(String[] serverHosts) {
            this.serverHosts = serverHosts;
            return this;
        }

        public Builder withNativeContactSyncDisabled(boolean nativeContactSyncDisabled) {
            this.nativeContactSyncDisabled = nativeContactSyncDisabled;
            return this;
        }

        public Builder withRosterDisabled(boolean rosterDisabled) {
            this.rosterDisabled = rosterDisabled;
            return this;
        }

        public Builder withSendMessageConfiguration(SendMessageConfiguration sendMessageConfiguration) {
            this.sendMessageConfiguration = sendMessageConfiguration;
            return this;
        }

        /**
         * Each build reads the database and device again, so two builds from the same builder can
         * differ in their stored and device-derived values.
         */
        public ElvavoConnectConfiguration build() {
            return new ElvavoConnectConfiguration(this);
        }
    }

    private final Context context;

    private final String platformIdentifier;

    private final String developerKey;
    private final String clientBuild;
    private final String clientType;
    private final String locale;
    /**
     * Not final because parseServers assigns it as a side effect while the constructor computes
     * defaultServers.
     */
    private String[] hostStrings;
    /**
     * The parsed, unmodifiable host list from the builder, appended as fallback entries each time
     * loadServerList runs.
     */
    private final List<XMPPServerInfo> defaultServers;
    /**
     * The working list, replaced as a whole by refreshServerList under this object's lock.
     */
    private List<XMPPServerInfo> serverList;
    private final int keepAliveInterval;
    private final int connectTimeout;
    private final boolean slimEnabled;
    private final String authenticationSecret;
    private final String[] serverHosts;
    private final int socketTimeout;
    private final int responseTimeout;
    private final String applicationKey;
    private final String uniqueIdentifier;
    private final String applicationGroup;
    private final String connectionId;
    private final String applicationName;
    private final String applicationIdentifier;
    private final String applicationVersion;
    private final MUMSMobileDevice mobileDevice;
    private final MUMSApplication application;
    private final boolean nativeContactSyncDisabled;
    private final boolean rosterDisabled;
    private final boolean gcmEnabled;
    private final boolean pushEnabled;
    private boolean offlineMode;
    private final SendMessageConfiguration sendMessageConfiguration;

    /**
     * Seeded from ElvavoDatabase at construction and changed afterwards only through the
     * synchronized setters below.
     */
    private String userId;
    private String sessionId;
    private String deviceToken;
    private String language;

    private ElvavoConnectConfiguration(Builder builder) {
        context = builder.context;

        applicationName = builder.applicationName;
        applicationKey = builder.applicationKey;
        applicationGroup = builder.applicationGroup;
        applicationIdentifier = builder.applicationIdentifier;
        applicationVersion = builder.applicationVersion;

        platformIdentifier = builder.platformIdentifier;
        // Must follow the assignments above: buildApplication reads applicationKey,
        // applicationIdentifier and applicationVersion, and would see null if it ran earlier.
        application = buildApplication();

        developerKey = builder.developerKey;
        clientBuild = builder.clientBuild;
        clientType = builder.clientType;
        locale = builder.locale;

        slimEnabled = builder.slimEnabled;
        connectTimeout = builder.connectTimeout;
        keepAliveInterval = builder.keepAliveInterval;
        authenticationSecret = builder.authenticationSecret;
        socketTimeout = builder.socketTimeout;
        responseTimeout = builder.responseTimeout;

        serverHosts = builder.serverHosts;

        defaultServers = parseServers(builder.hostStrings);
        // loadServerList appends defaultServers, so parsing has to happen first.
        serverList = loadServerList();

        userId = ElvavoDatabase.User.getFormattedUser();
        // The session id starts as the password stored for the user.
        sessionId = ElvavoDatabase.User.getPassword();
        setDeviceToken(ElvavoDatabase.User.getToken());
        final DeviceInfoHelper deviceInfo = new DeviceInfoHelper(getContext());

        uniqueIdentifier = deviceInfo.getDeviceId();
        connectionId = ElvavoDatabase.Connection.getDeviceSecret();

        // Runs before buildMobileDevice, which copies the language. buildMobileDevice also reads
        // uniqueIdentifier, platformIdentifier and application, all assigned above.
        initLanguage();

        mobileDevice = buildMobileDevice(deviceInfo);

        nativeContactSyncDisabled = builder.nativeContactSyncDisabled;
        rosterDisabled = builder.rosterDisabled;
        gcmEnabled = builder.gcmEnabled;
        pushEnabled = builder.pushEnabled;
        offlineMode = builder.offlineMode;

        sendMessageConfiguration = builder.sendMessageConfiguration;
    }

    private MUMSApplication buildApplication() {
        MUMSApplication application = new MUMSApplication();
        application.setApplicationKey(applicationKey);
        application.setIdentifier(applicationIdentifier);

        String versionString = applicationVersion;
        int[] versions = { 0, 0, 0 };

        try {
            // The regex [.] matches a literal dot; a bare "." would match any character.
            String[] versionStrings = versionString.split("[.]");
            for (int i = 0; i < versionStrings.length; i++) {
                versions[i] = Integer.parseInt(versionStrings[i]);
            }

            application.setVersionMajor(versions[0]);
            application.setVersionMinor(versions[1]);
            application.setVersionPatch(versions[2]);

        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            Log.error("Invalid application version " + versionString);
        }

        return application;
    }

    /**
     * Copies the current values into the descriptor. A later setLanguage call changes this
     * object's field but not the language already stored in the device.
     */
    private MUMSMobileDevice buildMobileDevice(DeviceInfoHelper deviceInfo) {
        final MUMSMobileDevice device = new MUMSMobileDevice();
        device.setHardwareIdentifier(deviceInfo.getDeviceModelName());
        device.setOsIdentifier(deviceInfo.getOsVersion());
        device.setUniqueIdentifier(getUniqueIdentifier());
        device.setPlatformIdentifier(getPlatformIdentifier());
        device.setCurrentMCC(deviceInfo.getNetworkMcc());
        device.setCurrentMNC(deviceInfo.getNetworkMnc());
        device.setHomeMCC(deviceInfo.getSimMcc());
        device.setHomeMNC(deviceInfo.getSimMnc());
        device.setMsisdn(deviceInfo.getPhoneNumber());
        device.setResolution(deviceInfo.getScreenResolution());
        device.setCpuClock(DeviceInfoHelper.getCpuMaxFreq());
        device.setRamSize(deviceInfo.getAvailableMemory());
        device.setApplication(getApplication());
        device.setTimezone(TimeZone.getDefault().getID());
        device.setLanguage(getLanguage());
        return device;
    }

    /**
     * Prefers the stored language preference. Only a null value falls back to the default locale's
     * language code (for example "en"), so an empty stored string is kept as it is.
     */
    private void initLanguage() {
        String lang = ClientPreferences.languagePreference.getValue();
        if (lang == null) {
            Locale locale = Locale.getDefault();
            lang = locale.getLanguage();
        }
        setLanguage(lang);
    }

    /**
     * Turns "host:port" entries into server infos. An entry must split into exactly two parts on
     * ":" with a numeric port. Port 443 gets protocol "xmpps" and any other port "xmpp", so
     * "h:443" becomes xmpps and "h:5222" becomes xmpp. Entries with extra colons, such as IPv6
     * literals, or with bad ports are logged and skipped. The port keeps its original text, so
     * "0443" is tagged xmpps but stored as "0443". Null input yields an empty list.
     */
    private List<XMPPServerInfo> parseServers(String[] rawHostStrings) {
        this.hostStrings = rawHostStrings;

        final List<XMPPServerInfo> serverList = new ArrayList<>();

        if (rawHostStrings != null) {
            for (String serverHost: rawHostStrings) {
                String[] components = serverHost.split(":");
                if (components.length == 2) {
                    String host = components[0];
                    String portString = components[1];
                    try {
                        int port = Integer.parseInt(portString);
                        if (port == 443) {
                            serverList.add(new XMPPServerInfo(host, portString, "xmpps"));
                        } else {
                            serverList.add(new XMPPServerInfo(host, portString, "xmpp"));
                        }
                    } catch (NumberFormatException e) {
                        Log.error("Invalid host: " + serverHost);
                    }
                } else {
                    Log.error("Invalid host: " + serverHost);
                }
            }
        }

        return Collections.unmodifiableList(serverList);
    }

    /**
     * Builds a fresh, modifiable list: first the database's IM allocations in the order returned,
     * then the parsed defaults. With debug allocation enabled only the allocations are used, which
     * leaves the list empty if none are stored.
     */
    private synchronized List<XMPPServerInfo> loadServerList() {
        List<XMPPServerInfo> serverList = new ArrayList<>();

        final List<MUMSInstanceAllocation> allocations = ElvavoDatabase.System.getAllocations(MUMSInstanceAllocation.Type.IM);
        if (!allocations.isEmpty()) {
            for (MUMSInstanceAllocation allocInfo: allocations) {
                serverList.add(new XMPPServerInfo(
                        allocInfo.getHost(),
                        allocInfo.getPort(),
                        allocInfo.getProtocol()
                ));
            }
        }

        if (!ElvavoDatabase.System.isDebugAllocationEnabled()) {
            // Add the default servers last, unless debug allocation is enabled
            serverList.addAll(defaultServers);
        }

        return serverList;
    }

    public Context getContext() {
        return context;
    }

    private String getPlatformIdentifier() {
        return platformIdentifier;
    }

    String getDeveloperKey() {
        return developerKey;
    }

    public String getClientBuild() {
        return clientBuild;
    }

    String getLocale() {
        return locale;
    }

    public String getClientType() {
        return clientType;
    }

    public MUMSApplication getApplication() {
        return application;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public String getApplicationGroup() {
        return applicationGroup;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    String getConnectionId() {
        return connectionId;
    }

    int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public MUMSMobileDevice getMobileDevice() {
        return mobileDevice;
    }

    int getConnectTimeout() {
        return connectTimeout;
    }

    boolean isSlimEnabled() {
        return slimEnabled;
    }

    /**
     * Returns the decoded text, not the Base64 form given to the builder.
     */
    String getAuthenticationSecret() {
        return authenticationSecret;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public int getResponseTimeout() {
        return responseTimeout;
    }

    /**
     * Returns the array passed to the builder itself, not a copy.
     */
    public String[] getServerHosts() {
        return serverHosts;
    }

    boolean isNativeContactSyncDisabled() {
        return nativeContactSyncDisabled;
    }

    boolean isRosterDisabled() {
        return rosterDisabled;
    }

    public boolean isGcmEnabled() {
        return gcmEnabled;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public SendMessageConfiguration getSendMessageConfiguration() {
        return sendMessageConfiguration;
    }

    synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    synchronized void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public synchronized String getUserId() {
        return userId;
    }

    synchronized String getSessionId() {
        return sessionId;
    }

    synchronized void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    synchronized String getDeviceToken() {
        return deviceToken;
    }

    public synchronized String getLanguage() {
        return language;
    }

    public synchronized void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Returns the current list itself. refreshServerList swaps in a new list instead of editing
     * this one, so a caller holding an earlier list keeps it unchanged.
     */
    synchronized List<XMPPServerInfo> getServerList() {
        return serverList;
    }

    /**
     * Reloads allocations from the database and replaces the reference in one assignment while
     * holding this object's lock, which getServerList also takes.
     */
    synchronized void refreshServerList() {
        serverList = loadServerList();
    }
}
