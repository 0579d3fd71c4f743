/*
 * A MUMSRequest subclass with no fields of its own, known to Jackson as ActiveDeviceListRequest.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("ActiveDeviceListRequest")
public class MUMSActiveDeviceListRequest extends MUMSRequest {

}
