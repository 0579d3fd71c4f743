/*
 * Social request for one relationship action, such as request, accept or block, aimed at a target
 * contact. It also carries optional message text and a creation time.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSSocialUserContact;
import com.elvavo.management.messages.enums.SocialUserRelationShipType;

@JsonTypeName(value = "AddSocialRelationshipRequest")
public class MUMSAddSocialRelationshipRequest extends MUMSSocialRequest {
	private static final long serialVersionUID = 2031723101018638844L;
	
	private String requestText;
	/**
	 * Primitive long, so it reads 0 when the sender never sets it.
	 */
	private long creationTimestamp;
	private MUMSSocialUserContact targetContact;
    /**
     * Picks which relationship action applies to targetContact. It stays null when the message
     * leaves it out.
     */
    private SocialUserRelationShipType requestType;

    public SocialUserRelationShipType getRequestType() { return requestType; }
    public void setRequestType(SocialUserRelationShipType requestType) { this.requestType = requestType;}
    public MUMSSocialUserContact getTargetContact() {return  targetContact ;}
    public void setTargetContact(MUMSSocialUserContact targetContact) { this.targetContact = targetContact; }
    public String getRequestText() {return requestText;}
    public void setRequestText(String requestText) {this.requestText = requestText;}
    public long getCreationTimestamp() {
		return creationTimestamp;
	}
	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}
	
	@Override
	public String toString() {
		// Lists only the four fields declared here. The inherited network type, social id and
		// attributes do not appear in the output.
		return "MUMSAddSocialRelationshipRequest{" +
				"requestText='" + requestText + '\'' +
				", creationTimestamp=" + creationTimestamp +
				", targetContact=" + targetContact +
				", requestType=" + requestType +
				'}';
	}

}
