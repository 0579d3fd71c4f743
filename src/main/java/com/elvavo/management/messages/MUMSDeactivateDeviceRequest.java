/*
 * Request that names one target device by id, under the Jackson type name DeactivateDeviceRequest.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

@JsonTypeName("DeactivateDeviceRequest")
public class MUMSDeactivateDeviceRequest extends MUMSRequest {

    private String target_device_id;

    /**
     * The annotated getter makes the JSON key target_device_id instead of targetDeviceId; Jackson
     * links the setter to the same property because they share the implicit name.
     */
    @JsonProperty("target_device_id")
    public String getTargetDeviceId() {
        return target_device_id;
    }

    public void setTargetDeviceId(String target_device_id) {
        this.target_device_id = target_device_id;
    }

    @Override
    public String toString() {
        // Labelled targetDeviceId in the output, unlike the JSON key.
        return MoreObjects.toStringHelper(this)
                .add("targetDeviceId", target_device_id)
                .add("requestId", requestId)
                .toString();
    }
}
