/*
 * Wraps a MUMSRequest as an RPC request for the "device.manager" node, and returns null where
 * other requests would give a recipient.
 */
package com.elvavo.channel.packet.devices;

import com.elvavo.channel.packet.ElvavoRpcRequest;
import com.elvavo.management.messages.MUMSRequest;

public class DeviceManagerRequest extends ElvavoRpcRequest {

    public DeviceManagerRequest(MUMSRequest request) {
        super(request);
    }

    @Override
    protected String getNodeValue() {
        return "device.manager";
    }

    @Override
    public String getRecipient() {
        return null;
    }

}
