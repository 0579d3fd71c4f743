/*
 * Reply under the Jackson type name NumberValidationResponse that gives a validation request id
 * and a list of MUMSAttribute entries.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSAttribute;

import java.util.List;

@JsonTypeName("NumberValidationResponse")
public class MUMSNumberValidationResponse extends MUMSResponse {

    private static final long serialVersionUID = -2222340457313877017L;

    private String validationRequestId;
    private List<MUMSAttribute> attributes;

    public String getValidationRequestId() {
        return validationRequestId;
    }

    public void setValidationRequestId(String validationRequestId) {
        this.validationRequestId = validationRequestId;
    }

    public List<MUMSAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<MUMSAttribute> attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        // The id is wrapped in quotes but not escaped, so a null id prints as 'null', the same as
        // the string "null"; the list prints through its own toString.
        return "MUMSNumberValidationResponse{" +
                "validationRequestId='" + validationRequestId + '\'' +
                ", attributes=" + attributes +
                '}';
    }
}
