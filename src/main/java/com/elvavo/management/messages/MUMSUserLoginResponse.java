/*
 * Login reply bundling what a client receives after signing in: provisional application
 * information, a session token, credit details, a capability string with its capsig, an expiry
 * value, a rate table and two etag strings. Each field is a plain bean property that Jackson reads
 * and writes through its accessor pair, and nothing is computed here.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSCreditInformation;
import com.elvavo.management.messages.dto.RateTable;

@JsonTypeName("UserLoginResponse")
public class MUMSUserLoginResponse extends MUMSResponse {
    
    private static final long serialVersionUID = 5418264827453453940L;
    
    private MUMSApplicationProvisionalInformation provisionalInformation;
    private String ssoToken;
    private MUMSCreditInformation creditInfo;
    private String capabilities;
    private String capsig;
    /**
     * Primitive long, so an expiry that was never set reads as 0 rather than null, and a JSON
     * message without this key leaves it at 0.
     */
    private long expires;
    private RateTable rateTable;
    private String chargingRateEtag;
    private String exchangeRateEtag;
    
    public MUMSApplicationProvisionalInformation getProvisionalInformation() {
        return provisionalInformation;
    }
    
    public void setProvisionalInformation(MUMSApplicationProvisionalInformation provisionalInformation) {
        this.provisionalInformation = provisionalInformation;
    }
    
    public String getSsoToken() {
        return ssoToken;
    }
    
    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }
    
    /**
     * Jackson takes the property name from these accessor names, not from the private field, so
     * the JSON key follows the spelling used here; renaming either method changes the key clients
     * see.
     */
    public String getCapabilites() {
        return capabilities;
    }
    
    public void setCapabilites(String capabilities) {
        this.capabilities = capabilities;
    }
    
    public String getCapsig() {
        return capsig;
    }
    
    public void setCapsig(String capsig) {
        this.capsig = capsig;
    }
    
    public long getExpires() {
        return expires;
    }
    
    public void setExpires(long expires) {
        this.expires = expires;
    }
    
    public MUMSCreditInformation getCreditInfo() {
        return creditInfo;
    }
    
    public void setCreditInfo(MUMSCreditInformation creditInfo) {
        this.creditInfo = creditInfo;
    }
    
    public RateTable getRateTable() {
        return rateTable;
    }
    
    public void setRateTable(RateTable rateTable) {
        this.rateTable = rateTable;
    }
    
    public String getChargingRateEtag() {
        return chargingRateEtag;
    }
    
    public void setChargingRateEtag(String chargingRateEtag) {
        this.chargingRateEtag = chargingRateEtag;
    }
    
    public String getExchangeRateEtag() {
        return exchangeRateEtag;
    }
    
    public void setExchangeRateEtag(String exchangeRateEtag) {
        this.exchangeRateEtag = exchangeRateEtag;
    }
    
    /**
     * The string is assembled by hand: strings are quoted, while nested objects and expires are
     * printed bare, so a newly added field appears here only if it is appended explicitly.
     */
    @Override
    public String toString() {
        return "MUMSUserLoginResponse{" + "provisionalInformation=" + provisionalInformation + ", ssoToken='"
                + ssoToken + '\'' + ", creditInfo=" + creditInfo + ", capabilities='" + capabilities + '\''
                + ", capsig='" + capsig + '\'' + ", expires=" + expires + ", rateTable=" + rateTable
                + ", chargingRateEtag='" + chargingRateEtag + '\'' + ", exchangeRateEtag='" + exchangeRateEtag + '\''
                + '}';
    }
}
