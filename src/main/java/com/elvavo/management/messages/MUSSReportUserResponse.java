/*
 * Acknowledgement of a user report, adding nothing to the inherited response fields.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("ReportUserResponse")
public class MUSSReportUserResponse extends MUSSResponse {
    
    private static final long serialVersionUID = -6416075261255423880L;

}
