/*
 * Signup reply carrying everything the client needs after registration: identities, the signup
 * outcome, profile and preference attributes, account identifiers and credentials, provisional
 * application information, a session token, credit details, the capability string with its capsig,
 * an expiry value and a verified flag. All of it is passive data that Jackson moves through the
 * accessor pairs; the one overlap is the capabilities field, which two getter/setter pairs share.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSAdditionalIdentity;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSCreditInformation;
import com.elvavo.management.messages.dto.MUMSSocialIdentity;
import com.elvavo.management.messages.enums.SignupLogicResult;

import java.util.Collection;

@JsonTypeName("UserSignupResponse")
public class MUMSUserSignupResponse extends MUMSResponse {
    
    private static final long serialVersionUID = 6594160576568981016L;
    
    /**
     * socialIdentities and additionalIdentities are separate collections with distinct element
     * types; no collection here has an initial value, so each is null until set.
     */
    private Collection<MUMSSocialIdentity> socialIdentities;
    private Collection<MUMSAdditionalIdentity> additionalIdentities;
    private SignupLogicResult signupResult;
    private Collection<MUMSAttribute> userProfile;
    private String username;
    private String carrierName;
    private String elvavoId;
    private String password;
    private String e164PhoneNumber;
    private String deviceSecret;
    private MUMSApplicationProvisionalInformation provisionalInformation;
    /**
     * preferences uses the same MUMSAttribute element type as userProfile, so both hold the same
     * kind of entry and differ only in the property they are sent under.
     */
    private Collection<MUMSAttribute> preferences;
    private String ssoToken;
    private MUMSCreditInformation creditInfo;
    private String capabilities;
    private String capsig;
    /**
     * Primitive, so an unset expiry reads as 0, and a JSON message without this key leaves it
     * there.
     */
    private long expires;
    /**
     * Primitive flag defaulting to false; Jackson exposes it as verified through the is-prefixed
     * getter, and the setter's parameter name plays no part in the key.
     */
    private boolean verified;
    
    public boolean isVerified() {
        return verified;
    }
    
    public void setVerified(boolean verifiedPhoneNumber) {
        this.verified = verifiedPhoneNumber;
    }
    
    public Collection<MUMSAttribute> getUserProfile() {
        return userProfile;
    }
    
    public void setUserProfile(Collection<MUMSAttribute> userProfile) {
        this.userProfile = userProfile;
    }
    
    public Collection<MUMSSocialIdentity> getSocialIdentities() {
        return socialIdentities;
    }
    
    /**
     * The parameter name differs from the field, but only the method name sets the JSON key,
     * socialIdentities.
     */
    public void setSocialIdentities(Collection<MUMSSocialIdentity> socialNetworkIdentities) {
        this.socialIdentities = socialNetworkIdentities;
    }
    
    public Collection<MUMSAdditionalIdentity> getAdditionalIdentities() {
        return additionalIdentities;
    }
    
    public String getElvavoId() {
        return elvavoId;
    }
    
    public void setElvavoId(String elvavoId) {
        this.elvavoId = elvavoId;
    }
    
    public String getUsername() {
        return username;
    }
    
    public String getCarrierName() {
        return carrierName;
    }
    
    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }
    
    /**
     * Two accessor pairs back the single capabilities field, so Jackson sees two properties,
     * capabilities and capabilites, and serialization writes the same value under both keys.
     */
    public String getCapabilities() {
        return capabilities;
    }
    
    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }
    
    /**
     * On input either key sets the same field, so when a message carries both, whichever one
     * Jackson reads last wins; calling either setter in code changes what both getters return.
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
    
    public void setAdditionalIdentities(Collection<MUMSAdditionalIdentity> additionalIdentities) {
        this.additionalIdentities = additionalIdentities;
    }
    
    public SignupLogicResult getSignupResult() {
        return signupResult;
    }
    
    public void setSignupResult(SignupLogicResult signupResult) {
        this.signupResult = signupResult;
    }
    
    public String getPassword() {
        return password;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    public String getE164PhoneNumber() {
        return e164PhoneNumber;
    }
    
    public void setE164PhoneNumber(String e164PhoneNumber) {
        this.e164PhoneNumber = e164PhoneNumber;
    }
    
    public MUMSApplicationProvisionalInformation getProvisionalInformation() {
        return provisionalInformation;
    }
    
    public void setProvisionalInformation(MUMSApplicationProvisionalInformation provisionalInformation) {
        this.provisionalInformation = provisionalInformation;
    }
    
    public Collection<MUMSAttribute> getPreferences() {
        return preferences;
    }
    
    public void setPreferences(Collection<MUMSAttribute> preferences) {
        this.preferences = preferences;
    }
    
    public String getDeviceSecret() {
        return deviceSecret;
    }
    
    public void setDeviceSecret(String deviceSecret) {
        this.deviceSecret = deviceSecret;
    }
    
    public String getSsoToken() {
        return ssoToken;
    }
    
    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }
    
    public MUMSCreditInformation getCreditInfo() {
        return creditInfo;
    }
    
    public void setCreditInfo(MUMSCreditInformation creditInfo) {
        this.creditInfo = creditInfo;
    }
    
    /**
     * Fields are hand-listed in their own order, ending with userProfile and verified;
     * capabilities appears only once, although it is reachable under two names.
     */
    @Override
    public String toString() {
        return "MUMSUserSignupResponse{" + "socialIdentities=" + socialIdentities + ", additionalIdentities="
                + additionalIdentities + ", signupResult=" + signupResult + ", username='" + username + '\''
                + ", carrierName='" + carrierName + '\'' + ", elvavoId='" + elvavoId + '\'' + ", password='" + password
                + '\'' + ", e164PhoneNumber='" + e164PhoneNumber + '\'' + ", deviceSecret='" + deviceSecret + '\''
                + ", provisionalInformation=" + provisionalInformation + ", preferences=" + preferences
                + ", ssoToken='" + ssoToken + '\'' + ", creditInfo=" + creditInfo + ", capabilities='" + capabilities
                + '\'' + ", capsig='" + capsig + '\'' + ", expires=" + expires + ", userProfile=" + userProfile
                + ", verified=" + verified + '}';
    }
}
