/*
 * Login request carrying the client's device description, its source address and a rates version
 * string, each a plain JSON property handled through its getter and setter; unset fields stay
 * null.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSMobileDevice;

@JsonTypeName("UserLoginRequest")
public class MUMSUserLoginRequest extends MUMSRequest {
    
    private static final long serialVersionUID = -3966762584383526004L;
    
    private MUMSMobileDevice deviceInformation;
    private String sourceIP;
    
    private String ratesVersion;
    
    public MUMSMobileDevice getDeviceInformation() {
        return deviceInformation;
    }
    
    public void setDeviceInformation(MUMSMobileDevice deviceInformation) {
        this.deviceInformation = deviceInformation;
    }
    
    public String getSourceIP() {
        return sourceIP;
    }
    
    public void setSourceIP(String sourceIP) {
        this.sourceIP = sourceIP;
    }
    
    public String getRatesVersion() {
        return ratesVersion;
    }
    
    public void setRatesVersion(String ratesVersion) {
        this.ratesVersion = ratesVersion;
    }
    
    /**
     * Strings are printed in quotes and the device through its own toString, so a null device
     * prints as null and a null string as 'null'.
     */
    @Override
    public String toString() {
        return "MUMSUserLoginRequest{" + "deviceInformation=" + deviceInformation + ", sourceIP='" + sourceIP + '\''
                + ", ratesVersion='" + ratesVersion + '\'' + '}';
    }
}
