package org.jivesoftware.smack;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Connection configuration that additionally holds the credentials, the auth token,
 * key store / trust store settings and SSL ciphers used by the connection.
 */
public class ElvavoConnectionConfiguration extends ConnectionConfiguration {

    private String userName;

    private String password;

    private String authToken;

    /**
     * The store and cipher settings start as null and stay null until their setters are called.
     * The credentials and token are also null until set.
     */
    private String keyStorePath = null;
    private String keyStorePassword = null;
    private String trustStorePath = null;
    private String trustStorePassword = null;
    private String sslCiphers = null;

    // values of the SSO opening stream header
    private String sdkVersion;
    private String appKey;
    private String verifyCapabilities;
    private String verifyExpires;
    private String verifyCapsig;
    private String verifyNonce;
    private String verifySig;
    private int connectTimeout;

    /**
     * @param host the host name or IP address of the XMPP server.
     * @param port the port of the XMPP server.
     */
    public ElvavoConnectionConfiguration(String host, int port) {
        super(host, port);
    }

    /**
     * These overrides only pass through to the base class and add no behaviour of their own.
     */
    @Override
    public void setLoginInfo(String first, String second, String third) {
        super.setLoginInfo(first, second, third);
    }

    @Override
    public void setServiceName(String serviceName) {
        super.setServiceName(serviceName);
    }

    /**
    * @return the Username
    */
    public String getUserName()
    {
        return userName;
    }

    /**
    * @param userName the Username to set
    */
    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
    * @return the password
    */
    public String getPassword() {
        return password != null ? password : super.getPassword();
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
    * @return the authToken
    */
    public String getAuthToken()
    {
        return authToken;
    }

    /**
    * @param authToken the authToken to set
    */
    public void setAuthToken(String authToken)
    {
        this.authToken = authToken;
    }

    // to construct a full JID: local@domain/resource
    public String getFullJid() {
        StringBuilder sb = new StringBuilder();
        String localJid = getUsername();
        if (localJid != null) {
            sb.append(localJid);
            String domain = getServiceName();
            if (domain != null) {
                sb.append("@");
                sb.append(domain);
            }
            //Append the resource id, if is present
            String resourceId = getResource();
            if (resourceId != null) {
                sb.append("/");
                sb.append(resourceId);
            }
            return sb.toString();
        } else { //just return null if there is no local part
            return null;
        }
    }

    public String getKeyStorePath()
    {
        return keyStorePath;
    }

    /**
    * @param keyStorePath the keyStorePath to set
    */
    public void setKeyStorePath(String keyStorePath)
    {
        this.keyStorePath = keyStorePath;
    }

    public String getKeyStorePassword()
    {
        return keyStorePassword;
    }

    /**
    * @param keyStorePassword the keyStorePassword to set
    */
    public void setKeyStorePassword(String keyStorePassword)
    {
        this.keyStorePassword = keyStorePassword;
    }

    public String getTrustStorePath()
    {
        return trustStorePath;
    }

    /**
    * @param trustStorePath the trustStorePath to set
    */
    public void setTrustStorePath(String trustStorePath)
    {
        this.trustStorePath = trustStorePath;
    }

    public String getTrustStorePassword()
    {
        return trustStorePassword;
    }

    /**
    * @param trustStorePassword the trustStorePassword to set
    */
    public void setTrustStorePassword(String trustStorePassword)
    {
        this.trustStorePassword = trustStorePassword;
    }

    public String getSslCiphers()
    {
        return sslCiphers;
    }

    /**
     * The cipher list is stored as a single string, exactly as given, and is not split or checked
     * here.
     */
    public void setSslCiphers(String ciphers)
    {
        this.sslCiphers = ciphers;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getVerifyCapabilities() {
        return verifyCapabilities;
    }

    public void setVerifyCapabilities(String verifyCapabilities) {
        this.verifyCapabilities = verifyCapabilities;
    }

    public String getVerifyExpires() {
        return verifyExpires;
    }

    public void setVerifyExpires(String verifyExpires) {
        this.verifyExpires = verifyExpires;
    }

    public String getVerifyCapsig() {
        return verifyCapsig;
    }

    public void setVerifyCapsig(String verifyCapsig) {
        this.verifyCapsig = verifyCapsig;
    }

    public String getVerifyNonce() {
        return verifyNonce;
    }

    public void setVerifyNonce(String verifyNonce) {
        this.verifyNonce = verifyNonce;
    }

    public String getVerifySig() {
        return verifySig;
    }

    public void setVerifySig(String verifySig) {
        this.verifySig = verifySig;
    }

    /**
     * @param connectTimeout the socket connect timeout in milliseconds, 0 for none
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * The socket factory opens its sockets with the connect timeout when one is set.
     */
    @Override
    public SocketFactory getSocketFactory() {
        final SocketFactory factory = super.getSocketFactory();
        if (connectTimeout <= 0) {
            return factory;
        }
        return new SocketFactory() {
            @Override
            public Socket createSocket(String host, int port) throws IOException {
                Socket socket = newSocket();
                socket.connect(new InetSocketAddress(host, port), connectTimeout);
                return socket;
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
                return factory.createSocket(host, port, localHost, localPort);
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                Socket socket = newSocket();
                socket.connect(new InetSocketAddress(host, port), connectTimeout);
                return socket;
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
                return factory.createSocket(address, port, localAddress, localPort);
            }

            // A TLS factory makes its own unconnected socket; the plain one of Smack cannot.
            private Socket newSocket() throws IOException {
                return factory instanceof SSLSocketFactory ? factory.createSocket() : new Socket();
            }
        };
    }
}
