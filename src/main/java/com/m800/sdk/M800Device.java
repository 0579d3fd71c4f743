package com.m800.sdk;

import java.io.Serializable;

/**
 * M800Device represents a user device registered with M800 server.
 */
public class M800Device implements Serializable {
    /**
     * Uses default Java serialization. Every field is a String, an enum, a boolean or a long, all
     * serializable. A field of a non-serializable type would make writing an instance throw.
     */
    private String id;
    private String applicationIdentifier;
    /**
     * Stored as the enum constant, so an identifier unknown to fromIdentifier has to be kept as
     * null here.
     */
    private M800ApplicationPlatform applicationPlatform;
    /**
     * Defaults to false. Per its setter's doc it is a local flag, set only through
     * setIsCurrentDevice.
     */
    private boolean isCurrentDevice;

    private String ip;
    private String country;
    private String city;
    /**
     * Stays 0 until setLastSeenTimestamp is called, so 0 means it was never set.
     */
    private long lastSeenTimestamp;

    private String deviceModel;
    /**
     * The capitalised name matches getOSVersion and setOSVersion as they stand.
     */
    private String OSVersion;
    private String webBrowser;

    /**
     * @param id the assigned id of this device by M800 server
     */
    public void setId(String id) {
        // Setters store the reference as given, null included. No field is checked or required.
        this.id = id;
    }

    /**
     * @return the assigned id by M800 server
     */
    public String getId() {
        return this.id;
    }

    /**
     * @param isCurrentDevice set true for current device, used at local level
     */
    public void setIsCurrentDevice(boolean isCurrentDevice) {
        this.isCurrentDevice = isCurrentDevice;
    }

    /**
     * @return true if set by {@link #setIsCurrentDevice(boolean)}
     */
    public boolean isCurrentDevice() {
        return isCurrentDevice;
    }

    /**
     * @return the identifier of the application
     */
    public String getApplicationIdentifier() {
        return applicationIdentifier;
    }

    /**
     * @param appId the identifier of the application
     */
    public void setApplicationIdentifier(String appId) {
        this.applicationIdentifier = appId;
    }

    /**
     * @return the platform information, e.g. {@link M800ApplicationPlatform#AndroidPhone}.
     * {@link M800ApplicationPlatform#iOSPad}
     */
    public M800ApplicationPlatform getApplicationPlatform() {
        return applicationPlatform;
    }

    /**
     * @param applicationPlatform the platform information for this device
     */
    public void setApplicationPlatform(M800ApplicationPlatform applicationPlatform) {
        this.applicationPlatform = applicationPlatform;
    }

    /**
     * @return the city of the device was last seen online
     */
    public String getCity() {
        return city;
    }

    /**
     * @param city the city of the device was last seen online
     */
    public void setCity(String city) {
        this.city = city;
    }

    /**
     * @return the country of the device was last seen online
     */
    public String getCountry() {
        return country;
    }

    /**
     * @param country the country of the device was last seen online
     */
    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * @return the device model information
     */
    public String getDeviceModel() {
        return deviceModel;
    }

    /**
     * @param deviceModel the device model information
     */
    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    /**
     * @return the IP address of this device
     */
    public String getIp() {
        return ip;
    }

    /**
     * @param ip the IP address of this device
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * @return the timestamp of this device which was last online
     */
    public long getLastSeenTimestamp() {
        return lastSeenTimestamp;
    }

    /**
     * @param lastSeenTimestamp the timestamp of this device which was last online
     */
    public void setLastSeenTimestamp(long lastSeenTimestamp) {
        this.lastSeenTimestamp = lastSeenTimestamp;
    }

    /**
     * @return the operating system version of this device
     */
    public String getOSVersion() {
        return OSVersion;
    }

    /**
     * @param OSVersion  the operating system version of this device
     */
    public void setOSVersion(String OSVersion) {
        this.OSVersion = OSVersion;
    }

    /**
     * @return the web browser details of this device (if applicable)
     */
    public String getWebBrowser() {
        return webBrowser;
    }

    /**
     * @param webBrowser  the web browser details of this device (if applicable)
     */
    public void setWebBrowser(String webBrowser) {
        this.webBrowser = webBrowser;
    }
}
