/*
 * Contract for objects that can supply a ServerApplying value.
 */
package com.elvavo.channel.packet.store;

import com.elvavo.channel.packet.store.dto.ServerApplying;

public interface ToServerApplyingInterface {
    public ServerApplying getApplying();
}
