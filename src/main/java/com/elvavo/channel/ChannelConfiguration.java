/*
 * Holds the settings for a Smack-based XMPP channel: credentials, timeouts, a rotating list of IM
 * servers and the values used to sign verification requests. The packet reply timeout is not kept
 * in the instance. It is read from and written to the global SmackConfiguration, so it is shared
 * by everything that uses Smack in the process. getServerInfo, nextServer, resetServer and
 * setServerInfo share the currentServer index. genSignature both reads and updates the
 * verification fields (expires, capsig, nonce, device secret), so later calls see values written
 * by earlier ones.
 */
package com.elvavo.channel;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.utils.ElvavoDeveloperTool;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.jivesoftware.smack.SmackConfiguration;

public class ChannelConfiguration {
    private static final String DEBUG_TAG = "ChannelConfiguration";
    private String userName;
    private String userPassword;
    private String userToken;
    private boolean isSSOEnabled;
    private int connectionTimeout;
    /**
     * The constructor sets this to 240 (60 * 4).
     */
    private long timeout4ConnectionActivity;
    private String mSdkVersion;
    private String carrier;

    // List of IM servers
    private List<XMPPServerInfo> IMServers;
    /**
     * Index into IMServers; it can be left beyond the end of the list, and getServerInfo wraps it
     * back to 0.
     */
    private int currentServer;
    private String applicationKey;
    // CA root cert
    private String caCert;
    private String verifyCapabilities;
    private String verifyExpires;
    private String resource;
    private String verifyCapsig;
    private String verifyNonce;
    private String deviceSecret;
    private boolean isSlimEnabled;

    /**
     * setTimeout here writes the global Smack default, so each construction resets it to 60000.
     */
    public ChannelConfiguration() {
        setTimeout(60 * 1000);
        setTimeout4ConnectionActivity(60 * 4);
        setConnectionTimeout(10 * 1000);
        setVerifyCapabilities("SGINUP_V15");
        setSSOEnabled(true);
        setUserToken("Sam");
    }

    /**
     * Returns null for a null or empty list. An index past the end falls back to the first server,
     * e.g. size 2 with index 2 gives index 0.
     */
    synchronized XMPPServerInfo getServerInfo() {
        if (IMServers == null || IMServers.isEmpty()) return null;

        if (currentServer >= IMServers.size()) currentServer = 0;
        return IMServers.get(currentServer);
    }

    /**
     * Returns true only when the index wraps back to 0 after a full cycle. With 3 servers: 0→1
     * false, 1→2 false, 2→0 true. A null list leaves the index unchanged and returns false, while
     * an empty list goes 0→1→0 and returns true.
     */
    boolean nextServer() {
        if (IMServers != null) {
            currentServer++;
            if (currentServer >= IMServers.size()) {
                currentServer = 0;
                Log.warn(DEBUG_TAG, "next IM Server - Retry again with main server.");
                return true;
            }
        }

        return false;
    }

    void resetServer() {
        Log.debug(DEBUG_TAG, "resetServer(): currentServer set to MAIN_SERVER_INDEX");
        currentServer = 0;
    }

    /**
     * Replacing the list restarts rotation at its first entry.
     */
    public void setServerInfo(List<XMPPServerInfo> serverInfo) {
        IMServers = serverInfo;
        currentServer = 0;
    }

    boolean isSSOEnabled() {
        return isSSOEnabled;
    }

    private void setSSOEnabled(boolean SSOEnabled) {
        this.isSSOEnabled = SSOEnabled;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public String getSdkVersion() {
        return mSdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.mSdkVersion = sdkVersion;
    }

    public long getTimeout() {
        // This value comes from Smack's global setting, not from this instance.
        return SmackConfiguration.getDefaultPacketReplyTimeout();
    }

    public void setTimeout(int timeout) {
        SmackConfiguration.setDefaultPacketReplyTimeout(timeout);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getCarrier() {

        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    String getVerifyCapabilities() {
        return verifyCapabilities;
    }

    public void setVerifyCapabilities(String verifyCapabilities) {
        this.verifyCapabilities = verifyCapabilities;
    }

    String getVerifyExpires() {
        return verifyExpires;
    }

    public void setVerifyExpires(String verifyExpires) {
        this.verifyExpires = verifyExpires;
    }

    String getVerifyCapsig() {
        return verifyCapsig;
    }

    public void setVerifyCapsig(String verifyCapsig) {
        this.verifyCapsig = verifyCapsig;
    }

    String getVerifyNonce() {
        return verifyNonce;
    }

    /**
     * Only genSignature sets the nonce.
     */
    private void setVerifyNonce(String verifyNone) {
        this.verifyNonce = verifyNone;
    }

    private String getDeviceSecret() {
        return deviceSecret;
    }

    public void setDeviceSecret(String deviceSecret) {
        this.deviceSecret = deviceSecret;
    }

    private long getTimeout4ConnectionActivity() {
        return timeout4ConnectionActivity;
    }

    private void setTimeout4ConnectionActivity(long timeout4ConnectionActivity) {
        this.timeout4ConnectionActivity = timeout4ConnectionActivity;
    }

    int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSlimEnabled(boolean slimEnabled) {
        isSlimEnabled = slimEnabled;
    }

    boolean isSlimEnabled() {
        return isSlimEnabled;
    }

    String getCaCert() {
        return caCert;
    }

    public void setCaCert(String caCert) {
        this.caCert = caCert;
    }

    /**
     * Follows the global Log setting, not a field of this object.
     */
    boolean isDebugEnabled() {
        return Log.isLogEnabled();
    }

    /**
     * The order matters: a fresh expiry clears capsig, and capsig is then recomputed from
     * capabilities+expires alone (keyed by deviceSecret), because createSignature ignores nonce
     * and body when capsig is null. The final signature covers
     * capabilities+expires+capsig+nonce+okToken. With the default capability the expiry and capsig
     * are regenerated on every call.
     */
    String genSignature(String okToken) throws InvalidKeyException, NoSuchAlgorithmException {
        // Regenerate the expiry if it is not set or the default capability is in use
        if (getVerifyCapabilities() == null) {
            setVerifyCapabilities("SGINUP_V15");
        }
        if (TextUtils.isEmpty(getVerifyExpires()) || getVerifyCapabilities().equals("SGINUP_V15")) {
            // The expiry is in seconds, e.g. currentTimeMillis 1,000,000 gives 1000 + 3600 =
            // "4600".
            setVerifyExpires(System.currentTimeMillis() / 1000 + 60 * 60 + ""); // expires in 1 hour
            setVerifyCapsig(null);
        }
        if (TextUtils.isEmpty(getDeviceSecret())) {
            // Fall back to the resource as device secret
            setDeviceSecret(getResource());
        }
        if (TextUtils.isEmpty(getVerifyCapsig())) {
            setVerifyCapsig(createSignature(getVerifyCapabilities(), getVerifyExpires(), null, null, getDeviceSecret(), null));
        }

        String signature;
        // The nonce is the current time in milliseconds, taken again on each call.
        setVerifyNonce(String.valueOf(System.currentTimeMillis()));
        signature = createSignature(getVerifyCapabilities(), getVerifyExpires(), getVerifyCapsig(),
                getVerifyNonce(), getDeviceSecret(), okToken);
        return signature;
    }

    /*
     * Signs capabilities+expires; when a capsig is given, the nonce and
     * body are appended after it as far as they are present.
     */
    private static String createSignature(String verifyCapabilities,
                                          String verifyExpires, String verifyCapsig, String verifyNonce,
                                          String deviceSecret, String body) throws NoSuchAlgorithmException, InvalidKeyException {
        // StringBuilder appends a null capability or expiry as the text "null". Example: "A",
        // "4600", capsig "S", nonce "N", body null gives "A4600SN"; with capsig null it gives
        // "A4600". The joined text and deviceSecret are passed to signHmacSha256.
        StringBuilder builder = new StringBuilder();

        builder.append(verifyCapabilities);
        builder.append(verifyExpires);
        if (verifyCapsig != null) {
            builder.append(verifyCapsig);
            if (verifyNonce != null) {
                builder.append(verifyNonce);
            }
            if (body != null) {
                builder.append(body);
            }
        }

        String signature = builder.toString();
        return ElvavoDeveloperTool.signHmacSha256(signature, deviceSecret);
    }

    /**
     * Values are joined by plain concatenation. The output leaves out caCert, the server list, the
     * server index, the slim flag and the Smack reply timeout.
     */
    String toJsonString() {
        return "{\"isSSOEnabled\":" + this.isSSOEnabled()
                + ",\"applicationKey\":" + this.getApplicationKey()
                + ",\"sdkVersion\":" + this.getSdkVersion()
                + ",\"userName\":" + this.getUserName()
                + ",\"userPassword\":" + this.getUserPassword()
                + ",\"userToken\":" + this.getUserToken()
                + ",\"carrier\":" + this.getCarrier()
                + ",\"resource\":" + this.getResource()
                + ",\"verifyCapabilities\":" + this.getVerifyCapabilities()
                + ",\"verifyExpires\":" + this.getVerifyExpires()
                + ",\"verifyCapsig\":" + this.getVerifyCapsig()
                + ",\"verifyNonce\":" + this.getVerifyNonce()
                + ",\"deviceSecret\":" + this.getDeviceSecret()
                + ",\"timeout4connectionActivity\":" + this.getTimeout4ConnectionActivity()
                + ",\"connectionTimeout\":" + this.getConnectionTimeout()
                + "}";

    }
}
