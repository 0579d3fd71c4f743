/*
 * Request message carrying a push-token update: the token object travels in JSON, while respondTo
 * stays in memory and is read and written only through its accessors.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSPushToken;

@JsonTypeName("UpdatePushTokenRequest")
public class MUMSUpdatePushTokenRequest extends MUMSRequest {
    
    private static final long serialVersionUID = 7552157460001935649L;
    
    private MUMSPushToken pushTokens;
    
    @JsonIgnore
    private String respondTo;
    
    public String getRespondTo() {
        return respondTo;
    }
    
    public void setRespondTo(String respondTo) {
        this.respondTo = respondTo;
    }
    
    public MUMSPushToken getPushTokens() {
        return pushTokens;
    }
    
    public void setPushTokens(MUMSPushToken pushTokens) {
        this.pushTokens = pushTokens;
    }
    
    @Override
    public String toString() {
        return "MUMSUpdatePushTokenRequest{" + "pushTokens=" + pushTokens + ", respondTo='" + respondTo + '\'' + '}';
    }
}
