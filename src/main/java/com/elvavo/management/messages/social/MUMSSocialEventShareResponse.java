/*
 * Reply type for sharing a social event. It adds nothing to the social response base.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value = "SocialEventShareResponse")
public class MUMSSocialEventShareResponse extends MUMSSocialResponse {
    private static final long serialVersionUID = 1586069920885274909L;
}
