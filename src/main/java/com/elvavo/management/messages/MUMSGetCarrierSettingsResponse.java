/*
 * Carrier settings read from JSON: a carrier id, a developer key and a nested application object
 * with an identifier, key and secret. The application accessors flatten the nested object and
 * return an empty string when it is absent. A present object can still yield null for a missing
 * field.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MUMSGetCarrierSettingsResponse {

    private String carrier_id;
    private String developer_key;
    /**
     * Binds the JSON key application to this private field.
     */
    @JsonProperty("application")
    private GetCarrierSettingsApplication application;

    public String getCarrier_id() {
        return carrier_id;
    }

    public String getDeveloper_key() {
        return developer_key;
    }

    public String getApplicationIdentifier() {
        if (application != null) {
            return application.getIdentifier();
        } else {
            return "";
        }
    }

    public String getApplicationKey() {
        if (application != null) {
            return application.getKey();
        } else {
            return "";
        }
    }

    public String getApplicationSecret() {
        if (application != null) {
            return application.getSecret();
        } else {
            return "";
        }
    }

    /**
     * Public fields let a mapper fill the nested object without setters.
     */
    public static class GetCarrierSettingsApplication {
        public String identifier;
        public String key;
        public String secret;

        public String getKey() {
            return key;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getSecret() {
            return secret;
        }
    }
}
