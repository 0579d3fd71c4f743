/*
 * Request message whose only payload is the collection of profile attributes to apply; Jackson
 * fills it through the accessor pair, and the annotation supplies the type name used for this
 * subtype.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSAttribute;

import java.util.Collection;

@JsonTypeName("UpdateUserProfileRequest")
public class MUMSUpdateUserProfileRequest extends MUMSRequest {
    private static final long serialVersionUID = 2725083153126671723L;
    
    private Collection<MUMSAttribute> userProfile;
    
    public Collection<MUMSAttribute> getUserProfile() {
        return userProfile;
    }
    
    public void setUserProfile(Collection<MUMSAttribute> userProfile) {
        this.userProfile = userProfile;
    }
    
}
