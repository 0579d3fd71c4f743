/*
 * Request to report a user, naming the target by username and carrier name and attaching a
 * free-text reason. All three are plain strings that Jackson maps through their accessors and that
 * nothing here checks; unlike the removal request, it overrides no toString.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("ReportUserRequest")
public class MUSSReportUserRequest extends MUSSRequest {
    
    private static final long serialVersionUID = 6036648077715299957L;
    
    private String targetUsername;
    private String targetCarrierName;
    private String reason;
    
    public String getTargetUsername() {
        return targetUsername;
    }
    
    public void setTargetUsername(String targetUsername) {
        this.targetUsername = targetUsername;
    }
    
    public String getTargetCarrierName() {
        return targetCarrierName;
    }
    
    public void setTargetCarrierName(String targetCarrierName) {
        this.targetCarrierName = targetCarrierName;
    }
    
    public String getReason() {
        return reason;
    }
    
    public void setReason(String reason) {
        this.reason = reason;
    }
}
