package org.jivesoftware.smack;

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
    public void a(String first, String second, String third) {
        super.a(first, second, third);
    }

    @Override
    public void a(String serviceName) {
        super.a(serviceName);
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
        return password;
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
        String localJid = n();
        if (localJid != null) {
            sb.append(localJid);
            String domain = a();
            if (domain != null) {
                sb.append("@");
                sb.append(domain);
            }
            //Append the resource id, if is present
            String resourceId = p();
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
}
